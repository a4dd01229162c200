/*
 * Read-only client settings handed to the SDK. In TokenManager, getBaseUrl sets the host for every
 * token request and getMaxPinFailures caps the server rejections counted before stored credentials
 * are wiped.
 */
package com.mirovel.mobile.sdk.android.library.model;

public interface MirovelClientConfigModel
{
  String getResourceBaseUrl();

  String getAppIdentifier();

  String getAppScheme();

  String getAppPlatform();

  String getAppVersion();

  String getBaseUrl();

  String getAppSecret();

  int getMaxPinFailures();

  boolean shouldConfirmNewPin();

  boolean shouldDirectlyShowPushMessage();

  int getCertificatePinningKeyStore();

  String getKeyStoreHash();

  String getDeviceName();

  boolean shouldGetIdToken();

  boolean shouldStoreCookies();

  int getHttpClientTimeout();
}
