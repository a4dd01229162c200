/*
 * Checks the client-credentials flow. The first authorizeClient registers the client and obtains a
 * token, which must equal the one the stub issued and still be active there. Requesting a scope
 * the server refuses then reaches a plain token handler as requestErrorInvalidScope, and reaches a
 * wrapped resource handler as getScopeError.
 */
package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelTokenRequestHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ResourceTokenRequestHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A client token, the client registered first when missing. */
@RunWith(RobolectricTestRunner.class)
public class AuthorizeClientTest {

    @Test
    public void registersGetsClientTokenAndRefusedScopeReachesBothHandlers() throws Exception {
        final StubHarness h = new StubHarness();
        h.client.authorizeClient(new String[] {"resource"}, h.record(MirovelTokenRequestHandler.class));
        assertTrue(h.awaitCall("request"));
        assertEquals("[requestSuccess]", h.calls.toString());
        assertNotNull(h.stub.lastClientId());
        // The client must hold exactly the last token the stub handed out.
        assertEquals(h.stub.lastAccessToken(), h.client.getClientCredentials());
        assertTrue(h.stub.isActive(h.client.getClientCredentials()));

        // Clearing the calls makes the later assertion see only the two refused requests.
        h.calls.clear();
        h.client.authorizeClient(new String[] {"resource", "admin"}, h.record(MirovelTokenRequestHandler.class));
        assertTrue(h.awaitCall("request"));
        h.client.authorizeClient(new String[] {"admin"},
                new ResourceTokenRequestHandler<>(new RecordingResourceHandler<>(h.calls)));
        // Both refusals are awaited together; the assertion also fixes the order in which they
        // arrive.
        assertTrue(h.await(() -> h.calls.size() == 2));
        assertEquals("[requestErrorInvalidScope, getScopeError]", h.calls.toString());
    }
}
