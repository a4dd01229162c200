package com.mirovel.example;

import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelResourceHandler;
import com.mirovel.mobile.sdk.android.library.helpers.ResourceHelperAbstract;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Header;

/**
 * A call to the app's resource server with the user's access token. The library logs in first
 * when there is no token, and logs in again and retries once when the server answers that the
 * token is invalid.
 */
public class ExampleResource extends ResourceHelperAbstract<String> {

    /** The resource server's API; its paths are relative to getResourceBaseUrl(). */
    interface ResourceService {
        @GET("/resource")
        void get(@Header("Authorization") String authorization, Callback<String> callback);
    }

    public ExampleResource(final MirovelClient client) {
        super(client, true); // bodies as plain strings
    }

    @Override
    protected void performResourceActionImpl(final MirovelResourceHandler<String> handler, final String[] scopes,
                                             final String[] audience) {
        // restAdapter and getAuthenticationHeader() come from ResourceHelperAbstract; the header
        // carries the access token.
        restAdapter.create(ResourceService.class).get(getAuthenticationHeader(), new Callback<String>() {
            @Override
            public void success(final String body, final Response response) {
                handler.resourceCallSuccess(body);
            }

            @Override
            public void failure(final RetrofitError error) {
                // Scopes and audience go along so the helper can log in again and retry the call
                // once.
                handleFailure(error, handler, scopes, audience);
            }
        });
    }
}
