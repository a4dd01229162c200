package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to the registration challenge.
 */
public final class u37a {
    @SerializedName("identifier")
    private String identifier;
    @SerializedName("response")
    private String response;
    @SerializedName("device_name")
    private String deviceName;
    @SerializedName("device_id")
    private String deviceId;

    public u37a(String identifier, String response, String deviceName, String deviceId) {
        this.identifier = identifier;
        this.response = response;
        this.deviceName = deviceName;
        this.deviceId = deviceId;
    }

    public final String ˊ() {
        return this.identifier;
    }

    public final String ˋ() {
        return this.response;
    }

    public final String ˎ() {
        return this.deviceName;
    }

    public final String ˏ() {
        return this.deviceId;
    }
}
