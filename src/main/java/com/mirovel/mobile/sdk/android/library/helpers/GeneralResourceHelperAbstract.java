package com.mirovel.mobile.sdk.android.library.helpers;

import com.google.gson.Gson;
import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelResourceHandler;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;

import unnamed.StringConverter;
import unnamed.ServiceRegistry;

/**
 * Base of the resource helpers: holds the client and the RestAdapter of the resource server, from
 * which the application's subclass creates its service.
 */
public abstract class GeneralResourceHelperAbstract<H extends MirovelResourceHandler<?>> {

    protected final MirovelClient mirovelClient;

    protected final RestAdapter restAdapter;

    /** Reads and writes bodies with Gson. */
    public GeneralResourceHelperAbstract(final MirovelClient mirovelClient) {
        this(mirovelClient, new GsonConverter(new Gson()));
    }

    /** Reads and writes bodies as plain strings when asString is true, else with Gson. */
    public GeneralResourceHelperAbstract(final MirovelClient mirovelClient, final boolean asString) {
        this(mirovelClient, asString ? new StringConverter() : new GsonConverter(new Gson()));
    }

    public GeneralResourceHelperAbstract(final MirovelClient mirovelClient, final Converter converter) {
        this.mirovelClient = mirovelClient;
        // The adapter is built once per helper, so the converter chosen at construction applies to
        // every call of this helper.
        this.restAdapter = ServiceRegistry.createAdapter(mirovelClient.getConfigModel(), mirovelClient.getRetrofitClient(), converter);
    }

    public abstract void performResourceAction(H handler, String[] scopes, String... audience);

    /**
     * Performs the resource call with the service created from {@link #restAdapter}; its failure
     * callback passes the error to {@link #handleFailure}.
     */
    protected abstract void performResourceActionImpl(H handler, String[] scopes, String[] audience);

    /**
     * Receives the non-400 HTTP failures of calls whose handler is not yet a retry, with the
     * scopes and audience of that call.
     */
    abstract void handleRetrofitError(RetrofitError error, H handler, String[] scopes, String[] audience);

    abstract void handleBadRequest(H handler);

    /**
     * To be called from the failure callback of the resource call.
     */
    protected void handleFailure(RetrofitError error, H handler, String[] scopes, String[] audience) {
        // Retrofit gives no response when the request never got an HTTP answer, such as a network
        // failure. That case is reported as a plain resource error before any status is read.
        if (error.getResponse() == null) {
            handler.resourceCallError();
        } else if (error.getResponse().getStatus() == 400) {
            handleBadRequest(handler);
        } else if (handler.isRetry()) {
            handler.resourceCallErrorAuthenticationFailed();
        } else {
            handleRetrofitError(error, handler, scopes, audience);
        }
    }
}
