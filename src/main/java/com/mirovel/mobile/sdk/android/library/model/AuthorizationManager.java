/*
 * Drives user authorization in three flows: a first login through the authorization server's
 * redirect, later logins by PIN against a stored refresh token, and PIN changes. authorize makes
 * sure there is a registered, validated client and a fetched client config, then gives the init
 * handler an authorize URI with a fresh random state. handleRedirect checks that state and
 * exchanges the returned code for tokens; if a refresh token came back, it asks for a PIN to store
 * the credentials under. The handlers, scopes and state stay in fields between these asynchronous
 * calls, and several failure paths re-register the client and run authorize again.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.net.Uri;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelPinProvidedHandler;
import com.mirovel.mobile.sdk.android.library.handlers.AuthorizationTokenRequestHandler;
import com.mirovel.mobile.sdk.android.library.handlers.AuthorizationInitHandler;
import com.mirovel.mobile.sdk.android.library.handlers.PinValidator;
import com.mirovel.mobile.sdk.android.library.handlers.ClientValidationHandler;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.DialogProvider;

import java.util.Arrays;

import unnamed.AuthorizeUriBuilder;
import com.mirovel.mobile.sdk.android.library.handlers.ChangePinAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ClientConfigHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ClientRegistrationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.CredentialsHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.AuthorizationCodeGrant;
import unnamed.CryptoUtils;
import unnamed.RandomId;

/**
 * Provides methods for the user authentication.
 *
 * @see MirovelClientConfigModel
 */
public final class AuthorizationManager {

    /**
     * Registers, validates and supplies the client credentials. Its registration success restarts
     * authorize.
     */
    final ClientRegistrationManager configLoader;

    final MirovelClientConfigModel configModel;

    /**
     * Fetched before the authorize URI is built and before a PIN change. isPinValid reads its
     * current config.
     */
    final ClientConfigFetcher clientConfigFetcher;

    /**
     * Holds the tokens and the PIN-protected credentials. Its hasRefreshToken decides between the
     * PIN login and the browser flow.
     */
    final TokenManager authenticator;

    /**
     * Set by authorize and read by later callbacks such as retryAuthorization, afterAuthentication
     * and changePin. A new authorize or setHandler call therefore redirects those pending
     * callbacks to the new values.
     */
    AuthorizationInitHandler initAuthorizationHandler;

    MirovelAuthorizationHandler authorizationHandler;

    String[] scopes;

    /**
     * Random value placed in the last authorize URI. It stays null until a config fetch in
     * authorize succeeds, and while it is null handleRedirect rejects every redirect.
     */
    String state;

    /**
     * Read by decode for every fixed string this class sends or compares. Some entries are also
     * used as decode arguments, so changing one byte can change several strings.
     */
    static final byte[] ENCODED = {34, 47, 34, 101, -5, 6, -4, -7, -7, -4, 16, -2, -4, -16, -2, 9, -2, -7, -10, 19, -13, 1,
            3, 3, -21, 11, -14, -6, 14, -16, -3, -7, -10, 19, -13, 1, 3, 3, -22, 14, -14, -3, 9, -15, -2, 1, -5, -3, 17,
            -21, 13, -3, 9, -11, 3, 3, -14, 9, -3, 11, -3, -14, 11, -16, 9, 7, -23, 3, 2, 4, -11, -22, -1, 10, -9, -5,
            7, -19, 23, -21, 9, -8, -1, 13, -6, -14, 9, -3};

    /**
     * Static and mutable. Every decode argument built from it with | or - depends on its value, so
     * assigning it changes all of those strings.
     */
    static int seed = 16;

    /**
     * Only stores its collaborators. No network or dialog work starts until authorize, setHandler
     * or handleRedirect is called.
     */
    public AuthorizationManager(final TokenManager authenticator, final ClientRegistrationManager configLoader, final MirovelClientConfigModel configModel,
            final ClientConfigFetcher clientConfigFetcher) {
        this.authenticator = authenticator;
        this.configLoader = configLoader;
        this.configModel = configModel;
        this.clientConfigFetcher = clientConfigFetcher;
    }

    /**
     * Check the flag which indicates that user is authenticated.
     *
     * @return result of the check.
     */
    public final boolean isAuthenticated() {
        // Reflects only whether the token manager currently holds an access token.
        return authenticator.hasAccessToken();
    }

    /**
     * Initializes the process of user authentication.
     *
     * @param scopes      scopes which should be included in the initialization request.
     * @param handler     notifications from SDK about result of the authorization request.
     * @param initHandler receives the prepared authorization request.
     */
    public final void authorize(final String[] scopes, final MirovelAuthorizationHandler handler,
            final AuthorizationInitHandler initHandler) {
        // Stored before any asynchronous step, so that retryAuthorization can replay this call and
        // handleRedirect can report to this handler.
        this.authorizationHandler = handler;
        this.initAuthorizationHandler = initHandler;
        this.scopes = scopes;

        // A missing client is registered first, and authorize runs again with the same arguments
        // on success. The return keeps the rest of the flow from running without client
        // credentials.
        if (configLoader.isClientMissing()) {
            configLoader.registerClient(new ClientRegistrationHandler() {
                @Override
                public void registrationSuccess() {
                    authorize(scopes, handler, initHandler);
                }

                @Override
                public void registrationError() {
                    handler.authorizationErrorClientRegistrationFailed();
                }
            });
            return;
        }

        // With a stored refresh token the browser flow is skipped, and the user proves identity by
        // PIN through requestCurrentPin in login mode.
        if (authenticator.hasRefreshToken()) {
            requestCurrentPin(handler, false);
            return;
        }

        // Validation and then the config fetch must both succeed before the URI is built. A failed
        // validation re-registers and restarts authorize. A detected loop ends with a registration
        // failure instead of registering again.
        configLoader.validateClient(new ClientValidationHandler() {
            @Override
            public void validationSuccess() {
                clientConfigFetcher.fetchClientConfig(new ClientConfigHandler() {
                    @Override
                    public void clientConfigSuccess() {
                        // A new state for each URI. handleRedirect compares the returned value
                        // with this field, so only the redirect from the latest URI is accepted.
                        state = new RandomId().next();
                        final String scope;
                        // When an ID token is wanted, one decoded scope is appended to a new array
                        // copied from the caller's scopes, and the caller's array is left
                        // unchanged. For example, scopes {a, b} give a copy with three entries,
                        // the last one decoded, and PinValidator.join turns them into the scope
                        // parameter.
                        if (configModel.shouldGetIdToken()) {
                            String[] extendedScopes = Arrays.copyOf(scopes, scopes.length + 1);
                            extendedScopes[extendedScopes.length - 1] = decode(ENCODED[1] - 1, seed | 0x25, seed - 4);
                            scope = PinValidator.join(extendedScopes);
                        } else {
                            scope = PinValidator.join(scopes);
                        }
                        // The client id comes from configLoader, which is why registration or
                        // validation has to succeed before this point.
                        initHandler.initAuthorization(new AuthorizeUriBuilder()
                                .setBaseUrl(configModel.getBaseUrl())
                                .useDefaultScheme()
                                .setClientId(configLoader.getClientCredentials().getClientId())
                                .setRedirectUri(getRedirectUri())
                                .setScope(scope)
                                .setState(state)
                                .toUri());
                    }

                    @Override
                    public void clientConfigError() {
                        handler.authorizationClientConfigFailed();
                    }
                });
            }

            @Override
            public void validationError() {
                configLoader.registerClient(new ClientRegistrationHandler() {
                    @Override
                    public void registrationSuccess() {
                        authorize(scopes, handler, initHandler);
                    }

                    @Override
                    public void registrationError() {
                        handler.authorizationErrorClientRegistrationFailed();
                    }
                });
            }

            @Override
            public void validationLoopDetected() {
                handler.authorizationErrorClientRegistrationFailed();
            }
        });
    }

    /**
     * Replaces current handler for the authorization process with a new one.
     *
     * When a PIN is in use, the current PIN is requested and checked, after which a new PIN is requested.
     *
     * @param handler notifications from SDK about result of the request.
     */
    public final void setHandler(final ChangePinAuthorizationHandler handler) {
        // The handler is replaced even without a refresh token. In that case nothing else happens
        // and no callback fires.
        authorizationHandler = handler;

        if (authenticator.hasRefreshToken()) {
            // Both config outcomes lead to the current-PIN prompt, so a failed config fetch does
            // not block a PIN change.
            clientConfigFetcher.fetchClientConfig(new ClientConfigHandler() {
                @Override
                public void clientConfigSuccess() {
                    requestCurrentPin(handler, true);
                }

                @Override
                public void clientConfigError() {
                    requestCurrentPin(handler, true);
                }
            });
        }
    }

    /**
     * Handles the redirection from authorization server.
     *
     * This method will check received parameters and will try to authorize a user.
     *
     * @param uri redirect URI object.
     */
    public final void handleRedirect(final Uri uri) {
        // The parameter name comes from decode. The check below fails when no authorize has set
        // state or when the redirect carries another value, and the code is then never read.
        String receivedState = uri.getQueryParameter(decode(42, seed | 0x29, ENCODED[50]));

        if (this.state == null || !this.state.equals(receivedState)) {
            authorizationHandler.authorizationErrorInvalidState();
            return;
        }

        String code = null;
        // An error parameter wins over a code. Two decoded error values map to the scope and
        // request callbacks, and any other value goes to authorizationError. code stays null, so
        // no token request follows.
        String error = uri.getQueryParameter(decode(38, 43, ENCODED[50]));
        if (error != null) {
            if (error.equals(decode(seed | 0xa, ENCODED[1], -ENCODED[4]))) {
                authorizationHandler.authorizationErrorInvalidScope();
            } else if (error.equals(decode(seed - 4, ENCODED[1], ENCODED[22]))) {
                authorizationHandler.authorizationErrorInvalidRequest();
            } else {
                authorizationHandler.authorizationError();
            }
        } else {
            code = uri.getQueryParameter(decode(seed | 0x23, 41, ENCODED[28]));
            // An empty code is treated the same as a missing one. The check below then skips the
            // token exchange, so exactly one error callback fires.
            if (code == null || code.equals("")) {
                authorizationHandler.authorizationError();
            }
        }

        if (code != null && !code.equals("")) {
            // The grant type string is produced by decode.
            AuthorizationCodeGrant userClient =
                    new AuthorizationCodeGrant(decode(66, 39, ENCODED[21] - 1),
                            getRedirectUri(), code);
            // On success, the PIN setup in afterAuthentication runs. A not-authenticated reply
            // clears stored data and restarts authorization. Other replies are left to
            // AuthorizationTokenRequestHandler, which is given the current handler.
            authenticator.requestAccessToken(userClient, configLoader.getClientCredentials(), new AuthorizationTokenRequestHandler(authorizationHandler) {
                @Override
                public void requestSuccess() {
                    afterAuthentication();
                }

                @Override
                public void requestErrorNotAuthenticated() {
                    retryAuthorization();
                }
            });
        }
    }

    /**
     * Checks whether the redirect URI is working with SDK.
     *
     * @param uri redirect URI from another library which could interfere with SDK.
     *
     * @return true if this URI should be ignored by the SDK.
     */
    public final boolean shouldIgnoreUri(final Uri uri) {
        // Same key and same other arguments as in getRedirectUri, so the host compared here is the
        // host getRedirectUri appends.
        byte key = ENCODED[72];
        // A URI belongs to the SDK only when it is non-null and both its scheme and its host
        // match. Even then it is ignored while no handler is set, because handleRedirect reports
        // to that handler.
        final boolean theUriIsNotForSDK = uri == null || !configModel.getAppScheme().equals(uri.getScheme()) ||
                !decode(key, key & 0x32, ENCODED[5]).equals(uri.getHost());
        return theUriIsNotForSDK || authorizationHandler == null;
    }

    final String getRedirectUri() {
        // The result is the app scheme, a separator and a host. The token request in
        // handleRedirect and the init request in authorize must send the same value, and
        // shouldIgnoreUri compares against the same host.
        StringBuilder builder = new StringBuilder().append(configModel.getAppScheme())
                .append(decode(ENCODED[73], ENCODED[21] - 1, -ENCODED[43]));
        byte key = ENCODED[72];
        return builder.append(decode(key, key & 0x32, ENCODED[5])).toString();
    }

    /**
     * Shows the current-PIN dialog and passes the entered PIN to verifyPin. isChangePinRequest
     * travels along to choose between login and PIN change after the token refresh.
     */
    private void requestCurrentPin(final MirovelAuthorizationHandler handler, final boolean isChangePinRequest) {
        DialogProvider.getInstance().getMirovelCurrentPinDialog().getCurrentPin(new MirovelPinProvidedHandler() {
            @Override
            public void onPinProvided(char[] pin) {
                verifyPin(pin, handler, isChangePinRequest);
            }
        });
    }

    private void verifyPin(final char[] pin, final MirovelAuthorizationHandler handler,
            final boolean isChangePinRequest) {
        CredentialsHandler callback =
                new CredentialsHandler() {
                    @Override
                    public void readSuccess() {
                        authenticateWithPin(pin, handler, isChangePinRequest);
                    }

                    @Override
                    public void readException(Exception exception) {
                        handler.authorizationException(exception);
                    }
                };
        // The PIN is used to read the stored credentials. A read failure reaches the handler as an
        // exception, and only a successful read leads to the token refresh.
        authenticator.readCredentials(pin, new TokenManager.RefreshTokenReadCallback(authenticator, callback));
    }

    private void authenticateWithPin(final char[] pin, final MirovelAuthorizationHandler handler,
            final boolean isChangePinRequest) {
        // With seed 16 the key is 16 | 0x26 = 54 and the second argument is 56. Together with the
        // negated table entry they select the refresh grant string.
        int key = seed | 0x26;
        authenticator.refreshAccessToken(configLoader.getClientCredentials(), decode(key, key + 2, -ENCODED[4]), new AuthorizationTokenRequestHandler(handler) {
            @Override
            public void requestSuccess() {
                // In a PIN change the current PIN is stored again and the new-PIN dialog opens at
                // once, without waiting for the store. A store error goes to the
                // authorizationHandler field, not to the handler argument.
                if (isChangePinRequest) {
                    // the copy is kept for the PIN change after a new PIN is entered
                    char[] oldPin = Arrays.copyOf(pin, pin.length);
                    authenticator.storeCredentials(pin, new CredentialsHandler() {
                        @Override
                        public void readSuccess() {
                        }

                        @Override
                        public void readException(Exception exception) {
                            authorizationHandler.authorizationException(exception);
                        }
                    });
                    requestNewPin(oldPin);
                    return;
                }
                // For a login the same PIN is used to store the refreshed credentials, and
                // authorizationSuccess fires only after the store succeeds.
                storePin(pin, handler);
            }

            @Override
            public void requestErrorNotAuthenticated() {
                // A rejected refresh during a PIN change ends with
                // authorizationErrorNotAuthenticated. During a login, stored data is cleared and
                // authorization restarts from client registration.
                if (isChangePinRequest) {
                    handler.authorizationErrorNotAuthenticated();
                    return;
                }
                retryAuthorization();
            }
        });
    }

    private void requestNewPin(final char[] oldPin) {
        DialogProvider.getInstance().getMirovelCreatePinDialog().createPin(new MirovelPinProvidedHandler() {
            @Override
            public void onPinProvided(char[] pin) {
                // changePin runs only for a PIN that isPinValid accepts. The validator is also
                // given the create-PIN dialog.
                if (isPinValid(pin)) {
                    changePin(oldPin, pin);
                }
            }
        });
    }

    /**
     * Reports success to the given handler only once the credentials are stored under the PIN. A
     * store failure becomes authorizationException.
     */
    private void storePin(final char[] pin, final MirovelAuthorizationHandler handler) {
        authenticator.storeCredentials(pin, new CredentialsHandler() {
            @Override
            public void readSuccess() {
                handler.authorizationSuccess();
            }

            @Override
            public void readException(Exception exception) {
                handler.authorizationException(exception);
            }
        });
    }

    /**
     * Without a refresh token no PIN is asked and success is reported at once. Otherwise success
     * waits until a valid new PIN has stored the credentials.
     */
    private void afterAuthentication() {
        if (authenticator.hasRefreshToken()) {
            DialogProvider.getInstance().getMirovelCreatePinDialog().createPin(new MirovelPinProvidedHandler() {
                @Override
                public void onPinProvided(char[] pin) {
                    if (isPinValid(pin)) {
                        storePin(pin, authorizationHandler);
                    }
                }
            });
        } else {
            authorizationHandler.authorizationSuccess();
        }
    }

    private void retryAuthorization() {
        // Stored data is cleared before the new registration, so the replayed authorize cannot
        // take the refresh-token PIN path on stale tokens.
        authenticator.clearStoredData();
        // The fields are copied into locals when the retry starts, so the replay uses these values
        // even if a later authorize changes the fields before registration completes.
        final MirovelAuthorizationHandler authorizationHandler = this.authorizationHandler;
        final AuthorizationInitHandler initAuthorizationHandler = this.initAuthorizationHandler;
        final String[] scopes = this.scopes;
        this.configLoader.registerClient(new ClientRegistrationHandler() {
            @Override
            public void registrationSuccess() {
                authorize(scopes, authorizationHandler, initAuthorizationHandler);
            }

            @Override
            public void registrationError() {
                authorizationHandler.authorizationErrorClientRegistrationFailed();
            }
        });
    }

    private boolean isPinValid(char[] pin) {
        // The validator is built fresh on each call from the fetcher's current client config, so it
        // reflects the latest client configuration.
        PinValidator validator = new PinValidator(clientConfigFetcher.getClientConfig());
        return validator.validatePin(pin, DialogProvider.getInstance().getMirovelCreatePinDialog());
    }

    /**
     * Reading with the old PIN checks it once more before the new PIN stores the credentials. The
     * old PIN copy is wiped after storePin starts, and both PINs are wiped when the read fails.
     */
    private void changePin(final char[] oldPin, final char[] newPin) {
        CredentialsHandler callback =
                new CredentialsHandler() {
                    @Override
                    public void readSuccess() {
                        storePin(newPin, authorizationHandler);
                        CryptoUtils.wipe(oldPin);
                    }

                    @Override
                    public void readException(Exception exception) {
                        CryptoUtils.wipe(oldPin);
                        CryptoUtils.wipe(newPin);
                        authorizationHandler.authorizationException(exception);
                    }
                };
        authenticator.readCredentials(oldPin, new TokenManager.RefreshTokenReadCallback(authenticator, callback));
    }

    // Decodes a string from the encoded table.
    private static String decode(int index, int value, int lengthOffset) {
        // Builds 18 - lengthOffset bytes. The first byte is value + 58, and each next byte is the
        // previous value minus data[index] minus 2, with index starting at the index argument + 5
        // and moving up by one per byte. For lengthOffset 10 that gives 8 bytes reading
        // ENCODED[index + 5] to ENCODED[index + 11]. lengthOffset must stay below 18, since a
        // zero-length array fails on the first write.
        index += 4;
        byte[] data = ENCODED;
        int last = 18 - lengthOffset;
        value += 58;
        int position = 0;
        byte[] result = new byte[last];
        last--;
        while (true) {
            result[position] = (byte) value;
            index++;
            if (position++ == last) {
                // The deprecated String(byte[], int) constructor makes each char from one byte
                // with a zero high byte. intern returns the pooled instance.
                return new String(result, 0).intern();
            }
            // The arithmetic is done in int, and values outside the byte range wrap when cast on
            // storage.
            value = value - data[index] - 2;
        }
    }
}
