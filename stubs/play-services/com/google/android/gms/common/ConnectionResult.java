/*
 * Stand-in for Google Play Services' com.google.android.gms.common.ConnectionResult, which no
 * public registry serves: only the result codes that the library reads.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    /**
     * No instance can be made here, unlike the real class, which has public constructors.
     */
    private ConnectionResult() {
    }
}
