package com.mirovel.mobile.sdk.android.library.handlers;

import android.net.Uri;

/**
 * Handler interface for opening the authorization URL in the application's own way.
 */
public interface MirovelURLHandler {

    /** Opens the given URL instead of the default intent. */
    void onOpenURL(Uri url);
}
