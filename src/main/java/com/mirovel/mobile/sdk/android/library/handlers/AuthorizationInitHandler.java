package com.mirovel.mobile.sdk.android.library.handlers;

import android.net.Uri;

/**
 * Receives the prepared authorization request URL.
 */
public interface AuthorizationInitHandler {

    /**
     * The implementer chooses how the URL is opened.
     */
    void initAuthorization(Uri url);
}
