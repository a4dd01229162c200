/*
 * Opens an authorization URL with the client's custom URL handler if one is set, or otherwise by
 * starting an Intent on the client's context.
 */
package com.mirovel.mobile.sdk.android.library;

import android.content.Intent;
import android.net.Uri;

import com.mirovel.mobile.sdk.android.library.handlers.AuthorizationInitHandler;

final class MirovelClientAuthorizationCallback implements AuthorizationInitHandler {

    final MirovelClient mirovelClient;

    MirovelClientAuthorizationCallback(final MirovelClient mirovelClient) {
        this.mirovelClient = mirovelClient;
    }

    @Override
    public void initAuthorization(final Uri url) {
        // urlHandler is read on each call, so a handler set after this callback was created still
        // applies.
        if (mirovelClient.urlHandler == null) {
            final int value = -MirovelClient.STRING_DATA[4];
            final Intent intent = new Intent(MirovelClient.decodeString(43, value, value & 0x78), url);
            // Android requires this flag to start an activity from a context that is not an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mirovelClient.context.startActivity(intent);
        } else {
            mirovelClient.urlHandler.onOpenURL(url);
        }
    }
}
