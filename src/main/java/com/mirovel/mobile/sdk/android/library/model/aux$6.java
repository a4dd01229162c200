package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.u2bf;
import com.mirovel.mobile.sdk.android.library.handlers.u37a;
import com.mirovel.mobile.sdk.android.library.model.entity.if_;

final class aux$6 implements u2bf {
    final TokenManager manager;
    final u37a callback;

    aux$6(TokenManager tokenManager, final u37a callback) {
        this.manager = tokenManager;
        this.callback = callback;
    }

    /**
     * The refresh token read with the PIN goes back into the held token; the other fields are kept
     * when a token is held.
     */
    @Override
    public void readSuccess(final String refreshToken) {
        final if_ token = manager.accessToken;
        if (token != null) {
            manager.accessToken = new if_(token.ˊ(), token.ˋ(), refreshToken, token.ˏ(), token.ᐝ());
        } else {
            manager.accessToken = new if_(null, null, refreshToken, 0, null);
        }
        callback.readSuccess();
    }

    @Override
    public void readException(final Exception exception) {
        callback.readException(exception);
    }
}
