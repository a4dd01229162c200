/*
 * Read-only holder that Gson fills from JSON with a registration challenge and the PIN rules used
 * to validate new PINs.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Registration challenge (identifier, OCRA question, time step) and client config (PIN policy).
 */
public final class ClientConfig {
    @SerializedName("identifier")
    private String identifier;
    @SerializedName("question")
    private String question;
    /**
     * Boxed types stay null when their key is missing, so callers of getTimeStep and
     * getMaxRepeatedDigits must handle null before unboxing.
     */
    @SerializedName("time_step")
    private Long timeStep;
    /**
     * Null, not empty, when the key is absent.
     */
    @SerializedName("black_list")
    private List<String> blackList;
    @SerializedName("max_repeated_digits")
    private Integer maxRepeatedDigits;
    /**
     * Primitive, so an absent key reads as false.
     */
    @SerializedName("sequences_allowed")
    private boolean sequencesAllowed;

    public final String getIdentifier() {
        return this.identifier;
    }

    public final String getQuestion() {
        return this.question;
    }

    public final Long getTimeStep() {
        return this.timeStep;
    }

    public final List<String> getBlackList() {
        return this.blackList;
    }

    public final Integer getMaxRepeatedDigits() {
        return this.maxRepeatedDigits;
    }

    public final boolean isSequencesAllowed() {
        return this.sequencesAllowed;
    }
}
