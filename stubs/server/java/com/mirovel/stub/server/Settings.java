package com.mirovel.stub.server;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The stand-in server's settings, all read here from system properties; the defaults suit the tests. */
final class Settings {
    final int port = Integer.getInteger("stub.server.port", 8443);
    final String keyStore = System.getProperty("stub.server.keystore", "stubs/server/server.p12");
    final String keyStorePassword = System.getProperty("stub.server.keystore.password", "stubserver");
    /** The app secret every app proves with its OCRA answer (the app's MirovelClientConfigModel.getAppSecret()). */
    final String appSecret = System.getProperty("stub.server.app.secret", "test-app-secret");
    final boolean sequencesAllowed = Boolean.getBoolean("stub.server.pin.sequences.allowed");
    final int maxRepeatedDigits = Integer.getInteger("stub.server.pin.max.repeated.digits", 2);
    final List<String> blackList = list(System.getProperty("stub.server.pin.black.list", "12321,90210"));
    /** The scopes a client may ask for; any other scope is refused with invalid_scope. */
    final Set<String> scopes = new LinkedHashSet<>(list(System.getProperty("stub.server.scopes", "openid profile email resource")));
    final String sub = System.getProperty("stub.server.user.sub", "user-1");
    final String name = System.getProperty("stub.server.user.name", "Test User");
    final String email = System.getProperty("stub.server.user.email", "test.user@example.com");
    /** Lifetime of access tokens, in seconds. */
    final int tokenLifetime = Integer.getInteger("stub.server.token.lifetime", 3600);

    private static List<String> list(final String value) {
        return value.isBlank() ? List.of() : Arrays.asList(value.trim().split("[,\\s]+"));
    }
}
