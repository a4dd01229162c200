/*
 * Immutable body answering a registration challenge, written by Gson under its SerializedName
 * keys.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to the registration challenge.
 */
public final class ChallengeResponse {
    @SerializedName("identifier")
    private String identifier;
    @SerializedName("response")
    private String response;
    @SerializedName("device_name")
    private String deviceName;
    @SerializedName("device_id")
    private String deviceId;

    /**
     * Arguments follow the field order: identifier, response, device name, device id. They are
     * stored without checks, so nulls are kept, and Gson leaves null fields out of its output by
     * default.
     */
    public ChallengeResponse(String identifier, String response, String deviceName, String deviceId) {
        this.identifier = identifier;
        this.response = response;
        this.deviceName = deviceName;
        this.deviceId = deviceId;
    }

    public final String getIdentifier() {
        return this.identifier;
    }

    public final String getResponse() {
        return this.response;
    }

    public final String getDeviceName() {
        return this.deviceName;
    }

    public final String getDeviceId() {
        return this.deviceId;
    }
}
