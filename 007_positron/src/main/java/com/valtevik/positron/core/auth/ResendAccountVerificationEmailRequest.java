package com.valtevik.positron.core.auth;

import com.valtevik.positron.core.auth.exceptions.ServerRequestException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;

import ro.sync.basic.util.URLUtil;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyConnectionInfo;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyDetailsProvider;

/**
 * Sends a request to the server to resend the account verification email.
 */
public class ResendAccountVerificationEmailRequest {
  
  /**
   * Valid server responses
   */
  private static final List<Integer> VALID_RESPONSES = Arrays.asList(HttpStatus.SC_OK, HttpStatus.SC_CREATED, HttpStatus.SC_ACCEPTED);
  /**
   * Endpoint for resend email
   */
  private static final String RESEND_EMAIL_ENDPOINT = "%s/api/users/resendEmail";
  /**
   * Server url
   */
  private String serverUrl;
  /**
   * Client access token
   */
  private Optional<String> acceessToken;
  /**
   * Proxy information provider.
   */
  private ProxyDetailsProvider proxyProvider;

  
  /**
   * Constructor.
   * 
   * @param serverUrl The server url.
   * @param acceessToken The client access token.
   * @param proxyProvider Proxy information provider.
   */
  public ResendAccountVerificationEmailRequest(String serverUrl, Optional<String> acceessToken, ProxyDetailsProvider proxyProvider) {
    this.serverUrl = serverUrl;
    this.acceessToken = acceessToken;
    this.proxyProvider = proxyProvider;
  }

  /**
   * Sends a request to the server to resend the account verification email. 
   */
  public void resendEmailVerification() throws ServerRequestException {
    String resendEmailEndpoint = String.format(RESEND_EMAIL_ENDPOINT, serverUrl);
    
    // The proxy is chosen for this exact endpoint, so per-host proxy rules apply to it.
    ProxyConnectionInfo proxyInfo = proxyProvider.getProxyConnectionInfo(URLUtil.convertToURL(resendEmailEndpoint));
    
    try (
          CloseableHttpClient httpClient = ConnectionUtil.getHttpClientBuilder(proxyInfo).build();
        ) {     
          
          HttpPost http = new HttpPost(resendEmailEndpoint);
          // Requires a present token. An empty Optional throws NoSuchElementException here, which
          // is not an IOException and so is not wrapped below.
          http.setHeader("Authorization", "Bearer " + acceessToken.get());
          try (CloseableHttpResponse response = httpClient.execute(http)) {
          
            int status = response.getStatusLine().getStatusCode();
            // Only 200, 201 and 202 count as success. Any other status, including other 2xx codes,
            // is reported as a failure.
            if (!VALID_RESPONSES.contains(status)) {
              throw new ServerRequestException("Unable to send account verification email.");
            }
          }
          
        } catch (IOException e) {
          // Network and protocol failures surface as the same message as a bad status, with the
          // cause kept.
          throw new ServerRequestException("Unable to send account verification email.", e);
        }
    
    
  }

}
