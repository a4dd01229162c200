package com.mirovel.stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** One request as the server reads it: method, path, query and form fields, headers. */
final class Request {
    final String method;
    final String path;
    final Map<String, String> query;
    final Map<String, String> form;
    private final HttpExchange exchange;

    Request(final HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        method = exchange.getRequestMethod();
        path = exchange.getRequestURI().getRawPath();
        query = parse(exchange.getRequestURI().getRawQuery());
        final String type = exchange.getRequestHeaders().getFirst("Content-Type");
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        form = type != null && type.startsWith("application/x-www-form-urlencoded") ? parse(body) : Map.of();
    }

    String header(final String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** A form field, else a query parameter. */
    String param(final String name) {
        return form.containsKey(name) ? form.get(name) : query.get(name);
    }

    /**
     * The client id and secret of HTTP Basic authentication (RFC 7617), or null. The value is read with
     * either Base64 alphabet: the library encodes it with the URL-safe one.
     */
    String[] basic() {
        final String value = header("Authorization");
        if (value == null || !value.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        try {
            final String pair = new String(StubServer.base64(value.substring(6)), StandardCharsets.UTF_8);
            final int colon = pair.indexOf(':');
            // Unlike RFC 6749 section 2.3.1, the id and secret are not form-decoded; hex values
            // need no decoding.
            return colon < 0 ? null : new String[] {pair.substring(0, colon), pair.substring(colon + 1)};
        } catch (final IllegalArgumentException e) {
            return null;
        }
    }

    /** The token of a Bearer Authorization header (RFC 6750), or null. */
    String bearer() {
        final String value = header("Authorization");
        // Only the header is read, though RFC 6750 also allows an access_token form field or query
        // parameter.
        return value != null && value.regionMatches(true, 0, "Bearer ", 0, 7) ? value.substring(7).trim() : null;
    }

    private static Map<String, String> parse(final String encoded) {
        final Map<String, String> map = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (final String pair : encoded.split("&")) {
                final int eq = pair.indexOf('=');
                map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return map;
    }

    private static String decode(final String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        final StringBuilder line = new StringBuilder(method).append(' ').append(exchange.getRequestURI());
        for (final Map.Entry<String, String> field : form.entrySet()) {
            final String v = field.getValue();
            line.append(' ').append(field.getKey()).append('=').append(v.length() > 40 ? v.substring(0, 40) + "..." : v);
        }
        return line.toString();
    }
}
