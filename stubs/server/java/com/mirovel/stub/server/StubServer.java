package com.mirovel.stub.server;

import com.google.gson.Gson;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import unnamed.ByteArrayPair;
import unnamed.PgpKeyGenerator;
import unnamed.CryptoUtils;
import unnamed.OcraResponseGenerator;
import unnamed.PgpCrypto;

/**
 * A stand-in for the product's OAuth 2 / OpenID Connect server, for tests and the example only: it serves
 * the calls the library makes (client registration with OCRA, client config, authorization code, token,
 * revocation, id token key set, mobile enrolment and authentication transactions), a resource endpoint and
 * a stand-in for the push service, over HTTPS on 127.0.0.1, keeping everything in memory. Settings: see
 * {@link Settings}.
 */
public final class StubServer {

    // Names the library keeps hidden, as it showed them at run time (never decoded).
    /** Path of the authorize page, as in the URL the library opens. */
    static final String AUTHORIZE_PATH = "/oauth/authorize";
    /** Field of the transaction data envelope holding the encrypted request (the library reads it, seen at run time). */
    static final String DATA_FIELD = "data";
    /**
     * The push Bundle's key (the key the library asks the Bundle for, observed at run time), and the keys of
     * the JSON it holds (named by the library's "No value for ..." exceptions).
     */
    static final String PUSH_KEY = "content";
    static final String PUSH_TRANSACTION_ID = "og_transaction_id";
    static final String PUSH_MESSAGE = "og_message";

    private static final Pattern CLIENT_CONFIG = Pattern.compile("/oauth/client/([^/]+)/config");
    /** The key set is also served under the resource base URL (/api), where the library asks for it (seen at run time). */
    private static final Pattern JWKS = Pattern.compile("(?:/api)?/oauth/jwk/([^/]+)\\.jwks");
    private static final Pattern TRANSACTION = Pattern.compile("/oauth/authenticate/transaction/([^/]+)/(data|answer)");
    private static final Pattern STUB_TRANSACTION = Pattern.compile("/stub/transaction/([^/]+)");

    private final Settings settings = new Settings();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();
    private final HttpsServer server;
    private final RSAKey signingKey;
    private final char[] pgpPassphrase = hex(16).toCharArray();
    private final ByteArrayPair pgpKeys = PgpKeyGenerator.generate("stub-server", pgpPassphrase);

    private final Map<String, ClientConfig> challenges = new HashMap<>();
    private final Map<String, Client> clients = new HashMap<>();
    private final Map<String, Token> codes = new HashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, Token> refreshTokens = new HashMap<>();
    private final Map<String, Enrollment> enrollments = new HashMap<>();
    private final Map<String, Transaction> transactions = new HashMap<>();
    private String lastAccessToken;
    private String lastClientId;

    private static final class Client {
        String secret;
        /** The app's OpenPGP public key, once enrolled. */
        byte[] appPublicKey;
    }

    /** An authorization code, access token or refresh token: whose it is and what for. */
    private static final class Token {
        String clientId;
        String sub;
        String scope;
        String redirectUri;
        long expiresAt;
    }

    private static final class Enrollment {
        String clientId;
        byte[] appPublicKey;
    }

    private static final class Transaction {
        String clientId;
        String message;
        String token;
        boolean pinRequired;
        String notificationType;
        int maxAttempts;
        int attempts;
        String state = "pending";
    }

    private static final class Reply {
        final int status;
        final Map<String, String> headers = new LinkedHashMap<>();
        final String body;

        Reply(final int status, final String body) {
            this.status = status;
            this.body = body;
        }

        Reply header(final String name, final String value) {
            headers.put(name, value);
            return this;
        }
    }

    private StubServer() throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        final KeyPair keyPair = generator.generateKeyPair();
        signingKey = new RSAKey.Builder((RSAPublicKey) keyPair.getPublic()).privateKey((RSAPrivateKey) keyPair.getPrivate())
                .keyUse(KeyUse.SIGNATURE).algorithm(JWSAlgorithm.RS256).keyID(hex(8)).build();

        // The library puts SpongyCastle first among the providers, so the JDK's key store is named. TLS comes
        // from the first provider that has it: Conscrypt under Robolectric (the JDK's TLS can't start there),
        // else the JDK's, in which SpongyCastle's RSA-PSS signer fails (no SecureRandom given): so the server
        // speaks TLS 1.2, signed with PKCS#1 v1.5.
        System.setProperty("jdk.tls.server.SignatureSchemes", "rsa_pkcs1_sha256,rsa_pkcs1_sha384,rsa_pkcs1_sha512");
        final KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(settings.keyStore)) {
            keyStore.load(in, settings.keyStorePassword.toCharArray());
        }
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keyStore, settings.keyStorePassword.toCharArray());
        // Trust is given (the server asks no client certificate) so that no default trust store is loaded.
        final TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", settings.port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls) {
            @Override
            public void configure(final HttpsParameters parameters) {
                final SSLParameters ssl = tls.getDefaultSSLParameters();
                ssl.setProtocols(new String[] {"TLSv1.2"});
                parameters.setSSLParameters(ssl);
            }
        });
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    /** Starts a server with the settings of the system properties ({@code stub.server.port} 0: any free port). */
    public static StubServer start() throws Exception {
        final StubServer stub = new StubServer();
        stub.server.start();
        return stub;
    }

    public static void main(final String[] args) throws Exception {
        System.out.println("Stand-in OAuth server listening on " + start().baseUrl());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * The address apps use: the library checks the host against the certificate's DNS names only (not its IP
     * address), so it is localhost, not 127.0.0.1.
     */
    public String baseUrl() {
        return "https://localhost:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    /** The access token issued last (by any grant), or null. */
    public synchronized String lastAccessToken() {
        return lastAccessToken;
    }

    /** The client registered last, or null. */
    public synchronized String lastClientId() {
        return lastClientId;
    }

    /** Whether the access token is known, unexpired and not revoked. */
    public synchronized boolean isActive(final String accessToken) {
        final Token token = accessTokens.get(accessToken);
        return token != null && token.expiresAt > System.currentTimeMillis();
    }

    /**
     * Stands in for the push service: starts an authentication transaction for an enrolled client and
     * returns the extras of the push Bundle the app's receiver gets.
     */
    public synchronized Map<String, String> push(final String clientId, final String message, final boolean pinRequired,
            final String notificationType, final int maxAttempts) {
        final Client client = clients.get(clientId);
        if (client == null || client.appPublicKey == null) {
            throw new IllegalArgumentException("no enrolled client " + clientId);
        }
        final Transaction transaction = new Transaction();
        transaction.clientId = clientId;
        transaction.message = message;
        transaction.token = hex(32);
        transaction.pinRequired = pinRequired;
        transaction.notificationType = notificationType;
        transaction.maxAttempts = maxAttempts;
        final String id = hex(16);
        transactions.put(id, transaction);
        final Map<String, String> payload = new LinkedHashMap<>();
        payload.put(PUSH_TRANSACTION_ID, id);
        payload.put(PUSH_MESSAGE, message);
        final Map<String, String> extras = new LinkedHashMap<>();
        extras.put(PUSH_KEY, gson.toJson(payload));
        return extras;
    }

    /** Forgets an access or refresh token, as POST /oauth/revoke does. */
    public synchronized void revoke(final String token) {
        accessTokens.remove(token);
        refreshTokens.remove(token.toUpperCase(Locale.ROOT));
    }

    /** pending, accepted or declined; null for an unknown transaction. */
    public synchronized String transactionState(final String transactionId) {
        final Transaction transaction = transactions.get(transactionId);
        return transaction == null ? null : transaction.state;
    }

    private void serve(final HttpExchange exchange) {
        try (exchange) {
            final Request request = new Request(exchange);
            Reply reply;
            try {
                reply = route(request);
            } catch (final Exception e) {
                e.printStackTrace();
                reply = error(500, "server_error");
            }
            System.out.println(request + " -> " + reply.status);
            final byte[] body = reply.body == null ? new byte[0] : reply.body.getBytes(StandardCharsets.UTF_8);
            reply.headers.forEach(exchange.getResponseHeaders()::add);
            if (reply.body != null) {
                exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
                exchange.getResponseHeaders().add("Cache-Control", "no-store");
            }
            exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized Reply route(final Request r) throws Exception {
        final String p = r.path;
        final boolean get = r.method.equals("GET");
        final boolean post = r.method.equals("POST");
        Matcher m;
        if (get && p.equals("/oauth/client/challenge")) {
            return challenge();
        } else if (post && p.equals("/oauth/client/response")) {
            return register(r);
        } else if (post && p.equals("/oauth/validation/client")) {
            return client(r) == null ? unauthorizedClient() : json(200, Map.of());
        } else if (get && (m = CLIENT_CONFIG.matcher(p)).matches()) {
            return clientConfig(r, m.group(1));
        } else if (get && p.equals(AUTHORIZE_PATH)) {
            return authorize(r);
        } else if (post && p.equals("/oauth/token")) {
            return token(r);
        } else if (post && p.equals("/oauth/revoke")) {
            return revoke(r);
        } else if (post && p.equals("/oauth/revoke/client")) {
            return revokeClient(r);
        } else if (get && (m = JWKS.matcher(p)).matches()) {
            return clients.containsKey(m.group(1)) ? new Reply(200, new JWKSet(signingKey).toString()) : error(404, "invalid_client");
        } else if (post && p.equals("/oauth/enrollment/init")) {
            return enrollmentInit(r);
        } else if (post && p.equals("/oauth/enrollment/publickey")) {
            return enrollmentKey(r);
        } else if (post && p.equals("/oauth/enrollment/acknowledge")) {
            return enrollmentAcknowledge(r);
        } else if (get && (m = TRANSACTION.matcher(p)).matches() && m.group(2).equals("data")) {
            return transactionData(r, m.group(1));
        } else if (post && (m = TRANSACTION.matcher(p)).matches() && m.group(2).equals("answer")) {
            return transactionAnswer(r, m.group(1));
        } else if (get && p.equals("/api/resource")) {
            return resource(r);
        } else if (post && p.equals("/stub/push")) {
            return stubPush(r);
        } else if (get && (m = STUB_TRANSACTION.matcher(p)).matches()) {
            final String state = transactionState(m.group(1));
            return state == null ? error(404, "invalid_request") : json(200, Map.of("transaction_id", m.group(1), "state", state));
        }
        return error(404, "not_found");
    }

    // Client registration: a challenge, then an answer computed with the app secret (OCRA, RFC 6287)

    private Reply challenge() {
        final Map<String, Object> challenge = new LinkedHashMap<>();
        challenge.put("identifier", hex(16));
        challenge.put("question", String.format("%08d", random.nextInt(100000000)));
        challenge.put("time_step", System.currentTimeMillis() / 300000L);
        final String body = gson.toJson(challenge);
        challenges.put((String) challenge.get("identifier"), gson.fromJson(body, ClientConfig.class));
        return new Reply(200, body);
    }

    private Reply register(final Request r) {
        final ClientConfig challenge = challenges.remove(String.valueOf(r.param("identifier")));
        if (challenge == null || r.param("response") == null) {
            return error(400, "invalid_request");
        }
        // The same computation as the app's, with the app secret the server is configured with.
        if (!OcraResponseGenerator.generate(settings.appSecret, challenge).equals(r.param("response"))) {
            return error(400, "invalid_grant");
        }
        final Client client = new Client();
        client.secret = hex(32);
        final String clientId = hex(16);
        clients.put(clientId, client);
        lastClientId = clientId;
        return json(200, Map.of("client_id", clientId, "client_secret", client.secret));
    }

    /** The id of the client authenticated with Basic, or null. */
    private String client(final Request r) {
        final String[] basic = r.basic();
        final Client client = basic == null ? null : clients.get(basic[0]);
        return client != null && client.secret.equals(basic[1]) ? basic[0] : null;
    }

    private Reply clientConfig(final Request r, final String clientId) {
        if (!clientId.equals(client(r))) {
            return unauthorizedClient();
        }
        final Map<String, Object> policy = new LinkedHashMap<>();
        policy.put("sequences_allowed", settings.sequencesAllowed);
        policy.put("max_repeated_digits", settings.maxRepeatedDigits);
        policy.put("black_list", settings.blackList);
        return json(200, Map.of("client_config", policy));
    }

    // Authorization code grant (RFC 6749 section 4.1): the page stands in for the user's sign-in and approves at once

    private Reply authorize(final Request r) {
        final String redirectUri = r.param("redirect_uri");
        final String state = r.param("state");
        if (redirectUri == null || redirectUri.isEmpty()) {
            return error(400, "invalid_request");
        }
        final String error;
        if (!clients.containsKey(String.valueOf(r.param("client_id")))) {
            error = "unauthorized_client";
        } else if (!"code".equals(r.param("response_type"))) {
            error = "unsupported_response_type";
        } else if (!knownScopes(r.param("scope"))) {
            error = "invalid_scope";
        } else if (state == null || state.isEmpty()) {
            error = "invalid_request";
        } else {
            final Token code = new Token();
            code.clientId = r.param("client_id");
            code.sub = settings.sub;
            code.scope = r.param("scope");
            code.redirectUri = redirectUri;
            final String value = hex(16);
            // Codes get no lifetime: expiresAt stays 0 and token() never reads it, whereas RFC
            // 6749 section 4.1.2 asks for short-lived codes.
            codes.put(value, code);
            return redirect(redirectUri, "code=" + encode(value) + "&state=" + encode(state));
        }
        return redirect(redirectUri, "error=" + error + (state == null ? "" : "&state=" + encode(state)));
    }

    private boolean knownScopes(final String scope) {
        return scope == null || settings.scopes.containsAll(Arrays.asList(scope.trim().split(" +")));
    }

    private Reply token(final Request r) throws Exception {
        final String clientId = client(r);
        if (clientId == null) {
            return unauthorizedClient();
        }
        final String grantType = r.param("grant_type");
        if (grantType == null || grantType.equals("authorization_code") && r.param("code") == null
                || grantType.equals("refresh_token") && r.param("refresh_token") == null) {
            return error(400, "invalid_request");
        }
        switch (grantType) {
        case "authorization_code": {
            final Token code = codes.get(String.valueOf(r.param("code")));
            if (code == null || !code.clientId.equals(clientId) || !code.redirectUri.equals(r.param("redirect_uri"))) {
                return error(400, "invalid_grant");
            }
            // A second use of a code only fails, though RFC 6749 section 4.1.2 says tokens already
            // issued on it should then be revoked.
            codes.remove(r.param("code"));
            return json(200, issue(clientId, code.sub, code.scope, true));
        }
        case "refresh_token": {
            final String value = String.valueOf(r.param("refresh_token")).toUpperCase(Locale.ROOT);
            final Token refresh = refreshTokens.get(value);
            if (refresh == null || !refresh.clientId.equals(clientId)) {
                return error(400, "invalid_grant");
            }
            // The scope parameter of a refresh request is ignored, though RFC 6749 section 6 lets
            // the client narrow the scope there.
            refreshTokens.remove(value);
            return json(200, issue(clientId, refresh.sub, refresh.scope, false));
        }
        case "client_credentials":
            return knownScopes(r.param("scope")) ? json(200, issue(clientId, null, r.param("scope"), false))
                    : error(400, "invalid_scope");
        default:
            return error(400, "unsupported_grant_type");
        }
    }

    /** A token answer (RFC 6749 section 5.1); a user's grant (sub set) also gets a refresh token and, for openid, an id token. */
    private Map<String, Object> issue(final String clientId, final String sub, final String scope, final boolean idToken)
            throws Exception {
        final Token access = new Token();
        access.clientId = clientId;
        access.sub = sub;
        access.scope = scope;
        access.expiresAt = System.currentTimeMillis() + settings.tokenLifetime * 1000L;
        lastAccessToken = hex(24);
        accessTokens.put(lastAccessToken, access);
        final Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("access_token", lastAccessToken);
        answer.put("token_type", "Bearer");
        answer.put("expires_in", settings.tokenLifetime);
        if (sub != null) {
            final String refresh = hex(32);
            refreshTokens.put(refresh, access);
            answer.put("refresh_token", refresh);
        }
        if (idToken && scope != null && Arrays.asList(scope.split(" ")).contains("openid")) {
            answer.put("id_token", idToken(clientId, sub));
        }
        return answer;
    }

    /** An OpenID Connect id token, signed RS256 with the key published at /oauth/jwk/{client_id}.jwks. */
    private String idToken(final String clientId, final String sub) throws Exception {
        final long now = System.currentTimeMillis() / 1000;
        // No nonce claim is set: authorize() drops a nonce parameter, which OpenID Connect Core
        // requires to be copied into the id token.
        final Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("iss", baseUrl());
        claims.put("sub", sub);
        claims.put("aud", clientId);
        claims.put("iat", now);
        claims.put("exp", now + settings.tokenLifetime);
        claims.put("name", settings.name);
        claims.put("email", settings.email);
        final JWSObject jws = new JWSObject(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(signingKey.getKeyID()).build(),
                new Payload(gson.toJson(claims)));
        jws.sign(new RSASSASigner(signingKey.toRSAPrivateKey()));
        return jws.serialize();
    }

    /** Token revocation (RFC 7009): the token is forgotten, whatever its type; an unknown token is no error. */
    private Reply revoke(final Request r) {
        final String clientId = client(r);
        if (clientId == null) {
            return unauthorizedClient();
        }
        final String token = r.param("token");
        if (token == null) {
            return error(400, "invalid_request");
        }
        for (final Map<String, Token> tokens : Arrays.asList(accessTokens, refreshTokens)) {
            final Token known = tokens.get(token.toUpperCase(Locale.ROOT));
            // A token of another client is left alone and the reply is still 200, though RFC 7009
            // section 2.1 says such a request is refused.
            if (known != null && known.clientId.equals(clientId)) {
                // Revoking a refresh token leaves access tokens of the same grant usable, though
                // RFC 7009 says they should go too where access tokens can be revoked.
                tokens.remove(token.toUpperCase(Locale.ROOT));
            }
        }
        return json(200, Map.of());
    }

    /** Forgets every code and token of the client. */
    private Reply revokeClient(final Request r) {
        final String clientId = client(r);
        if (clientId == null) {
            return unauthorizedClient();
        }
        for (final Map<String, Token> tokens : Arrays.asList(codes, accessTokens, refreshTokens)) {
            tokens.values().removeIf(token -> token.clientId.equals(clientId));
        }
        return json(200, Map.of());
    }

    // Mobile enrolment: the user's access token, then an exchange of OpenPGP public keys

    private Reply enrollmentInit(final Request r) {
        final String clientId = client(r);
        if (clientId == null) {
            return unauthorizedClient();
        }
        final Token access = accessTokens.get(String.valueOf(r.param("access_token")));
        if (access == null || access.sub == null || !access.clientId.equals(clientId)
                || access.expiresAt <= System.currentTimeMillis()) {
            return error(401, "invalid_token");
        }
        if (r.param("push_token") == null || r.param("push_token").isEmpty()) {
            return error(400, "invalid_request");
        }
        final Enrollment enrollment = new Enrollment();
        enrollment.clientId = clientId;
        final String identifier = hex(16);
        enrollments.put(identifier, enrollment);
        return json(200, Map.of("identifier", identifier));
    }

    private Reply enrollmentKey(final Request r) {
        final Enrollment enrollment = enrollment(r);
        if (enrollment == null || r.param("app_public_key") == null) {
            return client(r) == null ? unauthorizedClient() : error(400, "invalid_request");
        }
        enrollment.appPublicKey = base64(r.param("app_public_key"));
        return json(200, Map.of("server_public_key", Base64.getUrlEncoder().encodeToString(pgpKeys.second())));
    }

    private Reply enrollmentAcknowledge(final Request r) {
        final Enrollment enrollment = enrollment(r);
        if (enrollment == null || enrollment.appPublicKey == null) {
            return client(r) == null ? unauthorizedClient() : error(400, "invalid_request");
        }
        enrollments.remove(r.param("identifier"));
        final Client client = clients.get(enrollment.clientId);
        client.appPublicKey = enrollment.appPublicKey;
        return json(200, Map.of());
    }

    private Enrollment enrollment(final Request r) {
        final Enrollment enrollment = enrollments.get(String.valueOf(r.param("identifier")));
        return enrollment != null && enrollment.clientId.equals(client(r)) ? enrollment : null;
    }

    // Authentication transactions started by the push stand-in

    private Reply stubPush(final Request r) {
        try {
            return json(200, push(r.param("client_id"), r.param("message"), Boolean.parseBoolean(r.param("pin")),
                    r.param("notification_type"), Integer.parseInt(String.valueOf(r.param("max_attempts")))));
        } catch (final IllegalArgumentException e) {
            return error(400, "invalid_request");
        }
    }

    private Reply transactionData(final Request r, final String id) {
        final Transaction transaction = transactions.get(id);
        if (transaction == null || !transaction.clientId.equals(r.param("client_id"))) {
            return error(404, "invalid_request");
        }
        final Map<String, Object> type = new LinkedHashMap<>();
        type.put("notification_type", transaction.notificationType);
        type.put("pin_required", transaction.pinRequired);
        type.put("max_attempts", transaction.maxAttempts);
        final Map<String, Object> request = new LinkedHashMap<>();
        request.put("transaction_id", id);
        request.put("message", transaction.message);
        request.put("token", transaction.token);
        request.put("type", type);
        final byte[] encrypted = PgpCrypto.encrypt(gson.toJson(request).getBytes(StandardCharsets.UTF_8),
                clients.get(transaction.clientId).appPublicKey);
        return json(200, Map.of(DATA_FIELD, Base64.getEncoder().encodeToString(encrypted)));
    }

    private Reply transactionAnswer(final Request r, final String id) {
        final Transaction transaction = transactions.get(id);
        if (transaction == null || !transaction.state.equals("pending") || r.param("token") == null) {
            return error(400, "invalid_request");
        }
        if (!transaction.token.equals(decrypt(r.param("token")))) {
            return error(400, "invalid_grant");
        }
        if (!Boolean.parseBoolean(r.param("authenticated"))) {
            transaction.state = "declined";
            return json(200, Map.of());
        }
        if (transaction.pinRequired) {
            // The refresh token the app read with the user's PIN proves the PIN.
            final Token refresh = refreshTokens.get(String.valueOf(decrypt(r.param("refreshToken"))));
            if (refresh == null || !refresh.clientId.equals(transaction.clientId)) {
                if (++transaction.attempts >= transaction.maxAttempts) {
                    transaction.state = "declined";
                }
                return error(400, "invalid_grant");
            }
        }
        transaction.state = "accepted";
        return json(200, Map.of());
    }

    /** Hex (upper case, as the library writes it) of what the app encrypted to the server's key, or null. */
    private String decrypt(final String encoded) {
        try {
            return CryptoUtils.toHex(PgpCrypto.decrypt(base64(encoded), pgpKeys.first(), pgpPassphrase));
        } catch (final RuntimeException e) {
            return null;
        }
    }

    // The resource server (RFC 6750)

    /**
     * Answers a valid Bearer token with who it is for; {@code name} is the only query parameter it takes. (The
     * JDK's server writes the header name as Www-authenticate: header names are case-insensitive.)
     */
    private Reply resource(final Request r) {
        final String value = r.bearer();
        if (value == null) {
            return error(401, "invalid_request").header("WWW-Authenticate", "Bearer realm=\"stub\"");
        }
        if (!isActive(value)) {
            return error(401, "invalid_token").header("WWW-Authenticate", "Bearer realm=\"stub\", error=\"invalid_token\"");
        }
        if (!r.query.keySet().stream().allMatch("name"::equals)) {
            return error(400, "invalid_request");
        }
        final Token token = accessTokens.get(value);
        final Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("sub", token.sub == null ? token.clientId : token.sub);
        answer.put("client_id", token.clientId);
        answer.put("scope", token.scope);
        answer.put("greeting", "Hello " + (r.query.containsKey("name") ? r.query.get("name") : settings.name));
        return json(200, answer);
    }

    // Helpers

    private Reply json(final int status, final Object body) {
        return new Reply(status, gson.toJson(body));
    }

    private Reply error(final int status, final String code) {
        return json(status, Map.of("error", code));
    }

    private Reply unauthorizedClient() {
        return error(401, "invalid_client").header("WWW-Authenticate", "Basic realm=\"stub\"");
    }

    private static Reply redirect(final String uri, final String parameters) {
        return new Reply(302, null).header("Location", uri + (uri.contains("?") ? "&" : "?") + parameters);
    }

    private static String encode(final String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** Base64 in either alphabet, padded or not. */
    static byte[] base64(final String value) {
        return Base64.getUrlDecoder().decode(value.trim().replace('+', '-').replace('/', '_'));
    }

    /** A random value of so many bytes, as hex in upper case: the library stores tokens as bytes and gives them back so. */
    private String hex(final int bytes) {
        final byte[] value = new byte[bytes];
        random.nextBytes(value);
        return CryptoUtils.toHex(value);
    }

}
