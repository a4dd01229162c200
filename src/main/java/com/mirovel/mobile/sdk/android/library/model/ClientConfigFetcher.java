/*
 * Fetches this client's configuration from the server with Retrofit and keeps the last good result
 * in memory. The constructor builds the service from the config model and the shared HTTP client.
 * fetchClientConfig reads the client id and secret from the registration manager and sends them as
 * a client-credentials Authorization header. On success it stores the parsed config before telling
 * the handler. Read getClientConfig only after clientConfigSuccess, since until then it returns
 * null or an earlier result.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.model.entity.ClientConfig;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Path;

import unnamed.ServiceRegistry;
import unnamed.ClientProvider;
import com.mirovel.mobile.sdk.android.library.handlers.ClientConfigHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientConfigResponse;
import unnamed.AuthorizationHeader;

public final class ClientConfigFetcher {

    private final ClientConfigService service;
    private final ClientRegistrationManager configProvider;
    /**
     * Written on the Retrofit callback by a successful fetch; null until the first success, and a
     * failed fetch leaves the previous value in place.
     */
    private ClientConfig clientConfig;


    public ClientConfigFetcher(final MirovelClientConfigModel mirovelClientConfigModel, final ClientRegistrationManager configProvider) {
        this.service = ServiceRegistry.createAdapter(mirovelClientConfigModel, ClientProvider.getClient())
                .create(ClientConfigService.class);
        this.configProvider = configProvider;
    }

    public void fetchClientConfig(final ClientConfigHandler clientConfigHandler) {
        final String clientId = configProvider.getClientCredentials().getClientId();
        // The same credentials supply both the path's client id and the header, so the requested
        // client and the authenticating client always match.
        final String authorization = new AuthorizationHeader().setClientId(clientId).setClientSecret(configProvider.getClientCredentials().getClientSecret()).toClientCredentialsHeader();

        service.getClientConfig(authorization, clientId, new Callback<ClientConfigResponse>() {
            @Override
            public void success(final ClientConfigResponse getClientConfigResponse,
                    final Response response) {
                clientConfig = getClientConfigResponse.getClientConfig();
                // The config is assigned before the handler runs, so a handler that calls
                // getClientConfig already sees the new value.
                clientConfigHandler.clientConfigSuccess();
            }

            @Override
            public void failure(final RetrofitError error) {
                clientConfigHandler.clientConfigError();
            }
        });
    }

    public ClientConfig getClientConfig() {
        return clientConfig;
    }

    interface ClientConfigService {
        @GET("/oauth/client/{client_id}/config")
        void getClientConfig(@Header("Authorization") String basicAuthorization, @Path("client_id") String clientId,
                Callback<ClientConfigResponse> callback);
    }

}
