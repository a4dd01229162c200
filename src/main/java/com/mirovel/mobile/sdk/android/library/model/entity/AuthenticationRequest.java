/*
 * Holds a transaction's authentication request as Gson reads it from JSON: its id, a message, a
 * token, and a nested type that says how the request is confirmed. Gson sets the fields through
 * their SerializedName keys, and only getters expose them.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Authentication request of a transaction, decrypted from the transaction data.
 */
public final class AuthenticationRequest {
    @SerializedName("transaction_id")
    private String transactionId;
    @SerializedName("message")
    private String message;
    @SerializedName("token")
    private String token;
    /**
     * Stays null when the JSON has no type object, so getType can return null.
     */
    @SerializedName("type")
    private AuthenticationType type;

    public final String getTransactionId() {
        return this.transactionId;
    }

    public final String getMessage() {
        return this.message;
    }

    public final String getToken() {
        return this.token;
    }

    public final AuthenticationType getType() {
        return this.type;
    }

    /**
     * How the request is confirmed: the notification type, whether a PIN is asked and how often.
     */
    public static final class AuthenticationType {
        @SerializedName("notification_type")
        private String notificationType;
        /**
         * Gson leaves primitives at their defaults for missing keys, so an absent max_attempts
         * reads as 0 and an absent pin_required reads as false.
         */
        @SerializedName("max_attempts")
        private int maxAttempts;
        @SerializedName("pin_required")
        private boolean pinRequired;

        public final String getNotificationType() {
            return this.notificationType;
        }

        public final int getMaxAttempts() {
            return this.maxAttempts;
        }

        public final boolean isPinRequired() {
            return this.pinRequired;
        }
    }
}
