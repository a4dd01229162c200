package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.ReadCredentialsHandler;
import com.mirovel.mobile.sdk.android.library.handlers.CredentialsHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.TokenResponse;

final class RefreshTokenReadCallback implements ReadCredentialsHandler {
    final TokenManager manager;
    final CredentialsHandler callback;

    RefreshTokenReadCallback(TokenManager tokenManager, final CredentialsHandler callback) {
        this.manager = tokenManager;
        this.callback = callback;
    }

    /**
     * The refresh token read with the PIN goes back into the held token; the other fields are kept
     * when a token is held.
     */
    @Override
    public void readSuccess(final String refreshToken) {
        final TokenResponse token = manager.accessToken;
        if (token != null) {
            manager.accessToken = new TokenResponse(token.getTokenType(), token.getAccessToken(), refreshToken, token.getExpiresIn(), token.getIdToken());
        } else {
            manager.accessToken = new TokenResponse(null, null, refreshToken, 0, null);
        }
        callback.readSuccess();
    }

    @Override
    public void readException(final Exception exception) {
        callback.readException(exception);
    }
}
