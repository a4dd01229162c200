package com.mirovel.mobile.sdk.android.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.Gson;
import com.nimbusds.jose.JOSEObject;
import com.nimbusds.jose.Payload;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelChangePinHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelDisconnectHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelLogoutHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelRevokeHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelTokenRequestHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelURLHandler;
import com.mirovel.mobile.sdk.android.library.handlers.TokenRevokeHandler;
import com.mirovel.mobile.sdk.android.library.handlers.PinValidator;
import com.mirovel.mobile.sdk.android.library.handlers.ChangePinAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.mirovel.mobile.sdk.android.library.model.entity.OpenIdUser;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationDialogSelector;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithPin;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.DialogProvider;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCreatePinDialog;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCurrentPinDialog;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelPinValidationDialog;

import retrofit.client.OkClient;

import unnamed.PrngFix;
import unnamed.ServiceRegistry;
import unnamed.ClientProvider;

/**
 *
 * This class represent single point of entry to Mirovel Mobile SDK
 *
 * to access the instance of the client from single Activity of your application use:
 *
 * MirovelClient.getInstance();
 *
 *
 */
public class MirovelClient {

    private static final String TAG = MirovelClient.class.getName();
    private static MirovelClient instance;

    final Context context;
    MirovelURLHandler urlHandler;

    private final MirovelClientConfigModel configModel;

    /**
     * encoded string data, read by decodeString
     */
    static final byte[] STRING_DATA = {62, -60, 49, -123, -30, -53, 19, -4, -13, -6, 9, -8, -1, -32, -15, 76, -80, -3, -7, 82,
            -69, -17, 11, 2, -21, 13, 67, -85, 12, 0, -20, 1, 11, 67, -85, -3, 17, -21, 13, 67, -85, -3, 0, 7, -7, 5,
            68, -15, 8, -16, 1, 4, 3, 52, -61, -7, -8, 13, -11, -8, 68, -53, -4, -19, 9, -8, -1, 62, -42, 11, 2, -20,
            -29, -10, -5, 5, -1, 66, -86, 3, 77, -67, -17, -2, 2, -15, 87, -85, 12, 0, -20, 1, 7, -13, -7, 87, -72, -5,
            -17, -11, 1, 2, -11, -8, 19, -6, -17, 11, -1, -3, -11, -8, 9, 6, -13, -9, -22, -3, -12, 81, -70, -3, -19,
            11, 4, -4, 67, -75, -12, 81, -80, -3, -7, 82, -85, -4, 3, -2, -1, -5, -4, 13, -1, 52, -4, -2, -4, -16, -2,
            18, -23, 3, 2, 4, -11};
    /**
     * This is used as a base index into STRING_DATA. Changing it, or reordering STRING_DATA,
     * alters every string decoded from it.
     */
    private static int stringIndexBase = 115;

    /**
     *
     * @param context - context which will be used to display dialogs and send intents
     * @param configModel - configuration model
     * @return - MirovelClient singleton instance
     * @throws SecurityException - if the security check fails
     */

    public static MirovelClient setupInstance(final Context context, final MirovelClientConfigModel configModel) throws SecurityException {
        // Each call replaces the shared instance, so a reference obtained earlier from getInstance
        // keeps pointing to the old client.
        return instance = new MirovelClient(context, configModel);
    }

    /**
     *
     * @return created instance
     */

    public static MirovelClient getInstance() {
        // This returns null until setupInstance has completed without throwing.
        return instance;
    }

    private MirovelClient(final Context context, final MirovelClientConfigModel configModel) throws SecurityException {
        this.context = context;
        this.configModel = configModel;

        // The dialog provider is set up before anything else, so the dialog setters can be called
        // right after construction.
        DialogProvider.setInstance( );

        // Both helpers are initialised before the check below, so they are ready even when it
        // fails.
        ClientProvider.init(context.getResources(), configModel);
        ServiceRegistry.init( configModel, context );

        try {
            // If this check fails, the user is shown a dialog and construction still fails. The
            // shared instance is then left as it was, because the assignment in setupInstance
            // never happens.
            PrngFix.applyWorkaround();
        } catch (final SecurityException e) {
            // The context must be able to show a dialog, typically an Activity, since the dialog
            // is shown before the exception propagates.
            new AlertDialog.Builder(context).setTitle( decodeString( STRING_DATA[31], STRING_DATA[23], STRING_DATA[43] ) )
                    .setMessage( decodeString( STRING_DATA[10], STRING_DATA[29], STRING_DATA[29] | 0x21 ) )
                    .setPositiveButton( decodeString( STRING_DATA[29], STRING_DATA[28], STRING_DATA[29] ), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                        }
                    } )
                    .show();
            // The original exception is kept as the cause.
            throw new SecurityException( decodeString( STRING_DATA[46], STRING_DATA[52], 26 ), e );
        }
    }

    /**
     *
     * Set your own MirovelCreatePinDialog implementation
     *
     * @param mirovelCreatePinDialog
     */

    public void setCreatePinDialog(final MirovelCreatePinDialog mirovelCreatePinDialog) {
        DialogProvider.getInstance().setMirovelCreatePinDialog( mirovelCreatePinDialog );
    }

    /**
     *
     * Set your own MirovelCurrentPinDialog implementation
     *
     * @param mirovelCurrentPinDialog
     */

    public void setCurrentPinDialog(final MirovelCurrentPinDialog mirovelCurrentPinDialog) {
        DialogProvider.getInstance().setMirovelCurrentPinDialog( mirovelCurrentPinDialog );
    }

    /**
     *
     * Set your own ConfirmationDialogSelector implementation
     *
     * @param confirmationDialogSelector
     */

    public void setConfirmationDialogSelector(final ConfirmationDialogSelector confirmationDialogSelector) {
        DialogProvider.getInstance().setConfirmationDialogSelector( confirmationDialogSelector );
    }

    /**
     *
     * Set your own ConfirmationWithPin implementation
     *
     * @param confirmationWithPinDialog
     */

    public void setConfirmationWithPinDialog(final ConfirmationWithPin confirmationWithPinDialog) {
        DialogProvider.getInstance().setConfirmationWithPinDialog( confirmationWithPinDialog );
    }

    /**
     *
     * set your own instance of the handler to manage custom URL opening.
     * When set, instance of the MirovelClient will call onOpenURL
     * method instead of default one
     *
     * @param mirovelURLHandler
     */

    public void setMirovelURLHandler(final MirovelURLHandler mirovelURLHandler) {
        this.urlHandler = mirovelURLHandler;
    }

    public MirovelClientConfigModel getConfigModel() {
        return configModel;
    }

    /**
     *
     * @return context passed on setup
     */

    public Context getContext() {
        return context;
    }

    public OkClient getRetrofitClient() {
        return ClientProvider.getClient();
    }


    /**
     *
     * request user authorization with specified scope
     *
     * @param scope
     * @param authorizationHandler
     */

    public void authorize(final String[] scope, final MirovelAuthorizationHandler authorizationHandler) {
        // If authorization is already in place, the handler is told of success at once and no new
        // flow is started.
        if ( ServiceRegistry.getAuthorizationManager().isAuthenticated() ) {
            authorizationHandler.authorizationSuccess();
        } else {
            ServiceRegistry.getAuthorizationManager().authorize( scope, authorizationHandler, new MirovelClientAuthorizationCallback( this ) );
        }
    }

    /**
     *
     * @return true if user is registered
     */

    public boolean isRegistered() {
        return ServiceRegistry.getTokenManager().hasStoredData();
    }

    /**
     *
     * request user authorization with specified scope
     *
     * unlike the authorize method this also works if the user is already authorized
     *
     * @param scope
     * @param authorizationHandler
     */

    public void reauthorize(final String[] scope, final MirovelAuthorizationHandler authorizationHandler) {
        // This always starts a fresh authorization flow, whatever the current state.
        ServiceRegistry.getAuthorizationManager().authorize( scope, authorizationHandler, new MirovelClientAuthorizationCallback( this ) );
    }

    /**
     *
     * this method SHOULD be called from the intent-filter's handler which receives the authorization callback URI
     *
     * @param uri
     */

    public void handleAuthorizationCallback(final Uri uri) {
        // The second call runs only when the first call returns false for the same uri.
        if (!ServiceRegistry.getAuthorizationManager().shouldIgnoreUri(uri)) {
            ServiceRegistry.getAuthorizationManager().handleRedirect(uri);
        }
    }

    /**
     *
     * logout current user
     *
     * @param revokeHandler
     */

    @Deprecated
    public void logout(final MirovelRevokeHandler revokeHandler) {
        // The deprecated overload sends the same request as the newer one and only differs in
        // handler type.
        ServiceRegistry.getTokenManager().revokeToken( ServiceRegistry.getClientRegistrationManager().getClientCredentials(), decodeString( 140, -STRING_DATA[4], -STRING_DATA[73] ), new TokenRevokeHandler() {
            @Override
            public void requestSuccess() {
                revokeHandler.revokeSuccess();
            }

            @Override
            public void requestError() {
                revokeHandler.revokeError();
            }
        } );
    }

    /**
     *
     * logout current user
     *
     * @param mirovelRevokeHandler
     */

    public void logout(final MirovelLogoutHandler mirovelRevokeHandler) {
        ServiceRegistry.getTokenManager().revokeToken( ServiceRegistry.getClientRegistrationManager().getClientCredentials(), decodeString( 140, -STRING_DATA[4], -STRING_DATA[73] ), new TokenRevokeHandler() {
            @Override
            public void requestSuccess() {
                mirovelRevokeHandler.revokeSuccess();
            }

            @Override
            public void requestError() {
                mirovelRevokeHandler.revokeError();
            }
        } );
    }

    /**
     *
     * unregister user
     *
     * @param mirovelRevokeHandler
     */

    @Deprecated
    public void disconnect(final MirovelRevokeHandler mirovelRevokeHandler) {
        // Unlike logout, this passes no decoded string argument and goes through a different
        // overload.
        ServiceRegistry.getTokenManager().revokeClientTokens( ServiceRegistry.getClientRegistrationManager().getClientCredentials(), new TokenRevokeHandler() {
            @Override
            public void requestSuccess() {
                mirovelRevokeHandler.revokeSuccess();
            }

            @Override
            public void requestError() {
                mirovelRevokeHandler.revokeError();
            }
        } );
    }

    /**
     *
     * unregister user
     *
     * @param mirovelRevokeHandler
     */

    public void disconnect(final MirovelDisconnectHandler mirovelRevokeHandler) {
        ServiceRegistry.getTokenManager().revokeClientTokens( ServiceRegistry.getClientRegistrationManager().getClientCredentials(), new TokenRevokeHandler() {
            @Override
            public void requestSuccess() {
                mirovelRevokeHandler.revokeSuccess();
            }

            @Override
            public void requestError() {
                mirovelRevokeHandler.revokeError();
            }
        } );
    }

    /**
     *
     * change pin
     *
     * @param mirovelChangePinHandler
     */

    public void changePin(final MirovelChangePinHandler mirovelChangePinHandler) {
        ServiceRegistry.getAuthorizationManager().setHandler( new ChangePinAuthorizationHandler( mirovelChangePinHandler ) );
    }

    /**
     *
     * checks if the given PIN is valid
     *
     * @param pin
     * @param mirovelPinValidationDialog
     * @return true if pin is valid
     */

    public boolean isPinValid(final char[] pin, final MirovelPinValidationDialog mirovelPinValidationDialog) {
        return new PinValidator( ServiceRegistry.getClientConfigFetcher().getClientConfig() ).validatePin( pin, mirovelPinValidationDialog );
    }

    /**
     *
     * checks if push notifications are available and enabled on the device
     *
     * @param context
     * @return true if push notifications are available, false otherwise
     */

    public boolean isPushNotificationEnabled(final Context context) {
        final int returnCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable( context );

        // Any result other than SUCCESS means false is returned; only the logging or the dialog
        // differs.
        if ( returnCode != ConnectionResult.SUCCESS ) {
            if ( GooglePlayServicesUtil.isUserRecoverableError( returnCode ) ) {
                // This cast throws ClassCastException when the given context is not an Activity.
                // 9000 is the request code that the error dialog reports back to that Activity.
                GooglePlayServicesUtil.getErrorDialog( returnCode, (Activity) context, 9000 ).show();
                return false;
            }

            final byte length = STRING_DATA[36];
            Log.i( TAG, decodeString( stringIndexBase - 3, length, length | 0xa ) );
            return false;
        }

        return true;
    }

    /**
     *
     * enroll for mobile authentication
     *
     * @param registrationId
     * @param scope
     * @param mirovelMobileAuthEnrollmentHandler
     */

    public void enrollForMobileAuthentication(final String registrationId, final String[] scope, final MirovelMobileAuthEnrollmentHandler mirovelMobileAuthEnrollmentHandler) {
        ServiceRegistry.getEnrollmentClient().enroll( registrationId, scope, mirovelMobileAuthEnrollmentHandler, new MirovelClientAuthorizationCallback( this ) );
    }

    /**
     *
     * handles the extras of a received push notification
     *
     * @param bundle
     */

    public void handlePushNotification(Bundle bundle) {
        ServiceRegistry.getAuthenticationRequestHandler().onBundleReceived( bundle );
    }

    /**
     *
     * getter for access token
     *
     * @return access token for logged user
     */

    public String getAccessToken() {
        // The getter returns null unless the preceding check succeeds, so callers must handle
        // null.
        if ( ServiceRegistry.getTokenManager().hasAccessToken() ) {
            return ServiceRegistry.getTokenManager().getAccessToken();
        }
        return null;
    }

    /**
     *
     * getter for client credentials token
     *
     * @return client credentials token
     */

    public String getClientCredentials() {
        // The getter returns null unless the preceding check succeeds, so callers must handle
        // null.
        if ( ServiceRegistry.getTokenManager().hasClientAccessToken() ) {
            return ServiceRegistry.getTokenManager().getClientAccessToken();
        }
        return null;
    }

    /**
     *
     * current user getter
     *
     * @return current user, or null if not available
     */

    public OpenIdUser getUser() {
        final JOSEObject userObject = ServiceRegistry.getJwksManager().loadJoseObject();
        // There is no stored user object, so there is no user to return.
        if ( userObject == null ) {
            return null;
        }

        final Payload payload = userObject.getPayload();
        // The object exists but carries no payload to parse.
        if ( payload == null ) {
            return null;
        }

        // The payload text is parsed as JSON into OpenIdUser. Fields absent from the JSON stay at
        // their defaults.
        return new Gson().fromJson( payload.toString(), OpenIdUser.class );
    }

    /**
     *
     * request custom (non user related) resources authorization with specified scope
     *
     * @param scope
     * @param tokenRequestHandler
     */

    public void authorizeClient(final String[] scope, final MirovelTokenRequestHandler tokenRequestHandler) {
        ServiceRegistry.getTokenManager().getClientToken( decodeString( 95, -STRING_DATA[13], -STRING_DATA[49] ), scope, tokenRequestHandler );
    }

    /**
     * decodes a string from STRING_DATA
     */
    static String decodeString(int index, int value, int length) {
        // Each argument carries a fixed offset: value starts 67 higher, the result has length + 2
        // characters, and reading starts at STRING_DATA[index + 4]. For example, a length argument
        // of 3 yields a 5-character string.
        value += 67;
        length += 2;
        index += 4;
        final byte[] data = STRING_DATA;
        int position = -1;
        // Exactly one byte is written per character, so no decoded character can exceed the range
        // of a signed byte.
        final byte[] chars = new byte[length];
        // From here on, length holds the last valid position rather than the count, which is what
        // ends the loop.
        length--;
        while (true) {
            position++;
            // The first character is the adjusted value itself, so it needs no byte from
            // STRING_DATA.
            chars[position] = (byte) value;
            if (position == length) {
                // The high-byte constructor with 0 maps every byte to a char with a zero upper
                // byte. Interning makes repeated decodes of the same arguments return one shared
                // instance.
                return new String(chars, 0).intern();
            }
            final byte step = data[index];
            index++;
            // Each later character is the previous one minus the next data byte and minus 2. A
            // string of n characters therefore reads n - 1 consecutive bytes starting at index +
            // 4.
            value = value - step - 2;
        }
    }
}
