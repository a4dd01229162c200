package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Registration challenge (identifier, OCRA question, time step) and client config (PIN policy).
 */
public final class u2bd {
    @SerializedName("identifier")
    private String identifier;
    @SerializedName("question")
    private String question;
    @SerializedName("time_step")
    private Long timeStep;
    @SerializedName("black_list")
    private List<String> blackList;
    @SerializedName("max_repeated_digits")
    private Integer maxRepeatedDigits;
    @SerializedName("sequences_allowed")
    private boolean sequencesAllowed;

    public final String ˊ() {
        return this.identifier;
    }

    public final String ˋ() {
        return this.question;
    }

    public final Long ˎ() {
        return this.timeStep;
    }

    public final List<String> ˏ() {
        return this.blackList;
    }

    public final Integer ᐝ() {
        return this.maxRepeatedDigits;
    }

    public final boolean ʻ() {
        return this.sequencesAllowed;
    }
}
