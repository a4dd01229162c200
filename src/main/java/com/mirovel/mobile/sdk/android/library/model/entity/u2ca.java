package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Authorization code grant: grant type, redirect URI and code sent to the token endpoint.
 */
public final class u2ca {
    @SerializedName("grant_type")
    private String grantType;
    @SerializedName("redirect_uri")
    private String redirectUri;
    @SerializedName("code")
    private String code;

    public u2ca(String grantType, String redirectUri, String code) {
        this.grantType = grantType;
        this.redirectUri = redirectUri;
        this.code = code;
    }

    public final String ˊ() {
        return this.grantType;
    }

    public final String ˋ() {
        return this.redirectUri;
    }

    public final String ˎ() {
        return this.code;
    }
}
