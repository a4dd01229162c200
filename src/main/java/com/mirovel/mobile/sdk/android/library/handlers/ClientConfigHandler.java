package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Result of fetching the client config.
 */
public interface ClientConfigHandler {

    void clientConfigSuccess();

    /**
     * No error detail is passed; a failed fetch is only signalled.
     */
    void clientConfigError();
}
