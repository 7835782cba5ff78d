package com.valtevik.positron.core.auth;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;

/**
 * Secure connection socket factory which accepts all certificates.
 * 
 */
class AcceptAllCertificatesProtocolSocketFactory extends SSLConnectionSocketFactory {

  /**
   * Create protocol socket with Trust manager that allows all certificates
   * 
   * @throws KeyManagementException
   * @throws NoSuchAlgorithmException
   */
  public AcceptAllCertificatesProtocolSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
    super(createContext(), (hostname, session) -> true);
  }

  /**
   * Create an SSL context which accepts all certificates.
   * 
   * @return {@link SSLContext}.
   * @throws NoSuchAlgorithmException 
   * @throws KeyManagementException 
   */
  private static SSLContext createContext() throws NoSuchAlgorithmException, KeyManagementException {
    // Create a trust manager that does not validate certificate chains
    TrustManager[] trustManagers = new TrustManager[] { new FakeX509TrustManager() };

    // Install the all-trusting trust manager
    SSLContext sc = SSLContext.getInstance("SSL");
    sc.init(null, trustManagers, null);

    return sc;
  }
}
