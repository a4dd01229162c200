/*
 * Maps standard OpenID Connect user claims from JSON onto fields through the SerializedName keys.
 * Each field is read only through its getter. There is no constructor or setter, so values come
 * only from deserialization. Any claim absent from the JSON stays null, including the two
 * verification flags.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Standard claims of the user's id token.
 */
public final class OpenIdUser {
    @SerializedName("sub")
    private String sub;
    @SerializedName("name")
    private String name;
    @SerializedName("given_name")
    private String givenName;
    @SerializedName("family_name")
    private String familyName;
    @SerializedName("middle_name")
    private String middleName;
    @SerializedName("nickname")
    private String nickname;
    @SerializedName("preferred_username")
    private String preferredUsername;
    @SerializedName("picture")
    private String picture;
    @SerializedName("email")
    private String email;
    /**
     * Boxed Boolean, so a missing email_verified claim reads as null, which is not the same as
     * false.
     */
    @SerializedName("email_verified")
    private Boolean emailVerified;
    @SerializedName("phone_number")
    private String phoneNumber;
    /**
     * Boxed for the same reason: null means the claim was absent.
     */
    @SerializedName("phone_number_verified")
    private Boolean phoneNumberVerified;
    /**
     * Kept as the raw claim string; nothing here parses it into a Locale.
     */
    @SerializedName("locale")
    private String locale;

    public String getSub() {
        return sub;
    }

    public String getName() {
        return name;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPreferredUsername() {
        return preferredUsername;
    }

    public String getPicture() {
        return picture;
    }

    public String getEmail() {
        return email;
    }

    public Boolean getEmailVerified() {
        return emailVerified;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Boolean getPhoneNumberVerified() {
        return phoneNumberVerified;
    }

    public String getLocale() {
        return locale;
    }
}
