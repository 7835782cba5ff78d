package com.valtevik.positron.vertex.connector.auth;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.auth.oauth2.GoogleCredentials;
import com.valtevik.positron.api.connector.ProxyConnectionInfo;
import com.valtevik.positron.api.connector.ProxyProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.URLUtil;
import ro.sync.security.Sandbox;

/**
 * Used to provide an acess token.
 */
public class AccessTokenProvider {

  /**
   * Logger for logging.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(AccessTokenProvider.class.getName());
  
  /**
   * The scope requested for the credentials.
   */
  private static final String AUTH_SCOPE = "https://www.googleapis.com/auth/cloud-platform";
  
  /**
   * Authentication host.
   */
  private static final String OAUTH2_URL = "https://oauth2.googleapis.com/";

  /**
   * The authentication token.
   */
  private Optional<String> accessToken = Optional.empty();

  /**
   * Provider for proxy.
   */
  private ProxyProvider proxyProvider;

  /**
   * Supplies the credential config content.
   */
  private Supplier<String> credentialConfigSupplier;
  
  /**
   * Constructor.
   * 
   * @param proxyProvider Proxy provider.
   * @param credentialConfig Supplies the credential config content.
   */
  public AccessTokenProvider(ProxyProvider proxyProvider, Supplier<String> credentialConfig) {
    this.proxyProvider = proxyProvider;
    this.credentialConfigSupplier = credentialConfig;
  }
  
  /**
   * Returns the acess token.
   * 
   * @return the acess token, or an empty optional if none is loaded.
   */
  public Optional<String> getAccessToken() {
    return accessToken;
  }
  
  /**
   * Set the acess token.
   */
  public void setAccessToken(String accessToken) {
    // Passing null clears the token.
    this.accessToken = Optional.ofNullable(accessToken);
  }

  /**
   * Do the magic required to have an authentication token in order to authenticate a request.
   * 
   * @throws AuthRequestException If anything goes wrong.
   */
  public void loadAuthenticationToken() throws AuthRequestException {
    final NetHttpTransport.Builder transporterBuilder = new NetHttpTransport.Builder();

    // The proxy is looked up for the OAuth2 host, because token requests go there rather than to
    // the Vertex AI endpoint.
    ProxyConnectionInfo proxyInfo = proxyProvider.getProxyConnectionInfo(URLUtil.convertToURL(OAUTH2_URL));
    if(proxyInfo != null) {
      try {
        Proxy proxy = new Proxy(
            Proxy.Type.HTTP,
            new InetSocketAddress(InetAddress.getByName(proxyInfo.getHost()), proxyInfo.getPort()));

        transporterBuilder.setProxy(proxy);
      } catch (UnknownHostException e) {
        // A proxy host that cannot be resolved here is still used, by its name.
        LOGGER.debug(e.getMessage(), e);
        transporterBuilder.setProxy(new Proxy(
            Proxy.Type.HTTP,
            InetSocketAddress.createUnresolved(proxyInfo.getHost(), proxyInfo.getPort())));
      }
    }

    try {
      String credentialConfig = credentialConfigSupplier.get();
      GoogleCredentials credentials;
      // A null or blank config falls back to the application default credentials.
      if (credentialConfig != null && !credentialConfig.trim().isEmpty()) {
        InputStream credentialsStream = null;
        try {
          // Create credentials from the provided credential config data
          credentialsStream = new ByteArrayInputStream(credentialConfig.getBytes(StandardCharsets.UTF_8));

          // Passing the builder as the transport factory makes every token request from these
          // credentials use the proxy set above.
          credentials = GoogleCredentials.fromStream(credentialsStream, transporterBuilder::build)
              .createScoped(Collections.singletonList(AUTH_SCOPE));
        } catch (IOException e) {
          LOGGER.debug(e.getMessage(), e);
          throw new AuthRequestException("Error reading credential content from configuration: " + e.getMessage(), e);
        } finally {
          if (credentialsStream != null) {
            // An IOException thrown by close is caught by the outer handler and wrapped again.
            credentialsStream.close();
          }
        }
      } else {
        credentials = GoogleCredentials.getApplicationDefault(transporterBuilder::build)
            .createScoped(Collections.singletonList(AUTH_SCOPE));
      }

      // The stored token changes only on success. On any failure the previous token stays and
      // AuthRequestException is thrown.
      this.accessToken =  Optional.of(Sandbox.runInSafeConnectContext(new PrivilegedExceptionAction<String>() {
        
        @Override
        public String run() throws Exception {
          // Credentials are built anew on each call, so this fetches a fresh token every time.
          credentials.refreshIfExpired();
          return credentials.getAccessToken().getTokenValue();
        }
      }));
      
    } catch (Exception e) {
      LOGGER.debug(e.getMessage(), e);
      throw new AuthRequestException(e.getMessage(), e);
    }
  }

}
