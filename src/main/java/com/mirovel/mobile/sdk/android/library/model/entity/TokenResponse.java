/*
 * Holds the token endpoint's JSON answer, either mapped by Gson through the SerializedName keys or
 * built through the constructor, and exposes it through getters only.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Token endpoint answer.
 */
public final class TokenResponse {
    @SerializedName("token_type")
    private String tokenType;
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("refresh_token")
    private String refreshToken;
    /**
     * Primitive int, so an answer without expires_in leaves 0 rather than null; OAuth defines the
     * value as a lifetime in seconds.
     */
    @SerializedName("expires_in")
    private int expiresIn;
    @SerializedName("id_token")
    private String idToken;

    /**
     * Arguments follow the field order; nothing is checked, so nulls are stored as given.
     */
    public TokenResponse(String tokenType, String accessToken, String refreshToken, int expiresIn, String idToken) {
        this.tokenType = tokenType;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresIn = expiresIn;
        this.idToken = idToken;
    }

    public final String getTokenType() {
        return this.tokenType;
    }

    public final String getAccessToken() {
        return this.accessToken;
    }

    public final String getRefreshToken() {
        return this.refreshToken;
    }

    public final int getExpiresIn() {
        return this.expiresIn;
    }

    public final String getIdToken() {
        return this.idToken;
    }
}
