package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Token endpoint answer.
 */
public final class if_ {
    @SerializedName("token_type")
    private String tokenType;
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("refresh_token")
    private String refreshToken;
    @SerializedName("expires_in")
    private int expiresIn;
    @SerializedName("id_token")
    private String idToken;

    public if_(String tokenType, String accessToken, String refreshToken, int expiresIn, String idToken) {
        this.tokenType = tokenType;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresIn = expiresIn;
        this.idToken = idToken;
    }

    public final String ˊ() {
        return this.tokenType;
    }

    public final String ˋ() {
        return this.accessToken;
    }

    public final String ˎ() {
        return this.refreshToken;
    }

    public final int ˏ() {
        return this.expiresIn;
    }

    public final String ᐝ() {
        return this.idToken;
    }
}
