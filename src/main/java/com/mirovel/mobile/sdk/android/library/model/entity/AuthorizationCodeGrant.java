/*
 * Immutable value holding the three fields of an authorization code token request under the names
 * Gson writes.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Authorization code grant: grant type, redirect URI and code sent to the token endpoint.
 */
public final class AuthorizationCodeGrant {
    /**
     * AuthorizationManager fills it with a decoded grant type, the SDK redirect URI and the code
     * taken from the redirect.
     */
    @SerializedName("grant_type")
    private String grantType;
    @SerializedName("redirect_uri")
    private String redirectUri;
    @SerializedName("code")
    private String code;

    public AuthorizationCodeGrant(String grantType, String redirectUri, String code) {
        this.grantType = grantType;
        this.redirectUri = redirectUri;
        this.code = code;
    }

    public final String getGrantType() {
        return this.grantType;
    }

    public final String getRedirectUri() {
        return this.redirectUri;
    }

    public final String getCode() {
        return this.code;
    }
}
