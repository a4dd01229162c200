/*
 * Builds an app-side resource helper on ResourceHelperAbstract that calls the stub's resource
 * endpoint over Retrofit, and checks four outcomes. A call made with no token goes through PIN
 * creation. A revoked token gets one re-login with the current PIN and a retry. A rejected query
 * is reported as a bad request. A second revocation for the same handler ends in an authentication
 * failure. A further test checks that StringConverter decodes a body in the charset its content
 * type declares.
 */
package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelResourceHandler;
import com.mirovel.mobile.sdk.android.library.helpers.ResourceHelperAbstract;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.QueryMap;
import retrofit.mime.TypedByteArray;

import unnamed.StringConverter;

/** An app's resource helper calling GET /api/resource (audience: a query name and value). */
@RunWith(RobolectricTestRunner.class)
public class ResourceCallTest {
    interface Api {
        /**
         * The path is relative to getResourceBaseUrl, which gives /api/resource on the stub
         * server.
         */
        @GET("/resource")
        void get(@Header("Authorization") String auth, @QueryMap Map<String, String> q, Callback<Map<String, Object>> cb);
    }

    static class Helper extends ResourceHelperAbstract<Map<String, Object>> {
        Helper(final MirovelClient client) { super(client); }

        @Override
        protected void performResourceActionImpl(final MirovelResourceHandler<Map<String, Object>> handler, final String[] scopes,
                final String[] audience) {
            // The audience arrives as varargs. An empty array sends no query, and otherwise only
            // the first name and value are sent.
            restAdapter.create(Api.class).get(getAuthenticationHeader(), audience.length == 0 ? Map.of() : Map.of(audience[0], audience[1]),
                    new Callback<Map<String, Object>>() {
                        @Override public void success(final Map<String, Object> result, final Response r) { handler.resourceCallSuccess(result); }
                        // handleFailure receives the scopes and audience so that it can repeat the
                        // same call after a re-login.
                        @Override public void failure(final RetrofitError e) { handleFailure(e, handler, scopes, audience); }
                    });
        }
    }

    @Test
    public void authorizesCallsRetriesOnceOnInvalidTokenAndReportsBadRequest() throws Exception {
        final StubHarness h = new StubHarness();
        final Helper helper = new Helper(h.client);
        final String[] scopes = {"resource"};
        final RecordingResourceHandler<Map<String, Object>> handler = new RecordingResourceHandler<>(h.calls);
        // There is no token yet, so this first call triggers createPin before the resource answers
        // "Hello Ann".
        helper.performResourceAction(handler, scopes, "name", "Ann");
        assertTrue(h.awaitCall("resource"));
        assertEquals("Hello Ann", handler.result.get("greeting"));

        h.stub.revoke(h.client.getAccessToken());
        // The revoked token fails, the helper logs in again with getCurrentPin and retries, which
        // brings the list to 4 calls.
        helper.performResourceAction(handler, scopes);
        assertTrue(h.await(() -> h.calls.size() == 4));
        // The stub rejects this query, giving resourceCallBadRequest as the 5th call.
        helper.performResourceAction(handler, scopes, "colour", "red");
        assertTrue(h.await(() -> h.calls.size() == 5));
        h.stub.revoke(h.client.getAccessToken()); // this handler has had its retry
        helper.performResourceAction(handler, scopes);
        assertTrue(h.await(() -> h.calls.size() == 6));
        assertEquals("[createPin, resourceCallSuccess, getCurrentPin, resourceCallSuccess, resourceCallBadRequest, "
                + "resourceCallErrorAuthenticationFailed]", h.calls.toString());
    }

    @Test
    public void aStringBodyIsReadInItsDeclaredCharset() throws Exception {
        // "ë" is the single byte 0xEB in ISO-8859-1, which is not valid UTF-8 on its own, so the
        // result depends on the declared charset being used.
        final TypedByteArray body = new TypedByteArray("text/plain; charset=ISO-8859-1", "Zo\u00eb".getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("Zo\u00eb", ((String) new StringConverter().fromBody(body, String.class)).trim());
    }
}
