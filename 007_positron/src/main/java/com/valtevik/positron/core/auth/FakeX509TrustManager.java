package com.valtevik.positron.core.auth;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that accepts every certificate. Used only when the user chose to accept all
 * certificates automatically.
 */
public class FakeX509TrustManager implements X509TrustManager {
  
  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType) {
    // Every client is trusted.
  }
  
  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType) {
    // Every server is trusted.
  }
  
  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return new X509Certificate[0];
  }
}
