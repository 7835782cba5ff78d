package com.valtevik.positron.connection;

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
 * Request for resending the account verification email.
 */
public class ResendAccountVerificationEmailRequest {
  /**
   * A list with valid responses for this kind of request.
   */
  private static final List<Integer> VALID_RESPONSES = Arrays.asList(HttpStatus.SC_OK, HttpStatus.SC_CREATED, HttpStatus.SC_ACCEPTED);
  
  /**
   * The format of the end-point of a request for resending the account verification email.
   */
  private static final String RESEND_EMAIL_ENDPOINT = "%s/api/users/resendEmail";
  
  /**
   * The server URL.
   */
  private String serverUrl;
  
  /**
   * The access token.
   */
  private Optional<String> acceessToken;
  
  /**
   * To obtain the oXygen proxy settings.
   */
  private ProxyDetailsProvider proxyProvider;
  
  /**
   * Constructor.
   * 
   * @param serverUrl The server URL.
   * @param acceessToken The access token.
   * @param proxyProvider To obtain the oXygen proxy settings.
   */
  public ResendAccountVerificationEmailRequest(String serverUrl, Optional<String> acceessToken,
      ProxyDetailsProvider proxyProvider) {
    this.serverUrl = serverUrl;
    this.acceessToken = acceessToken;
    this.proxyProvider = proxyProvider;
  }
  
  /**
   * Resend the verification email.
   * 
   * @throws ServerRequestException If I/O errors happens or the request failed.
   */
  public void resendEmailVerification() throws ServerRequestException {
    // serverUrl is used as given, so a trailing slash in it gives a double slash before "/api".
    String resendEmailEndpoint = String.format(RESEND_EMAIL_ENDPOINT, serverUrl);
    // The proxy is chosen for this exact endpoint URL.
    ProxyConnectionInfo proxyInfo = proxyProvider.getProxyConnectionInfo(URLUtil.convertToURL(resendEmailEndpoint));
    // The access token must be present, since get() on an empty Optional throws
    // NoSuchElementException. That exception is not turned into ServerRequestException.
    try (CloseableHttpClient httpClient = ConnectionUtil.getHttpClientBuilder(proxyInfo).build()) {
        // Prepare the POST request
        HttpPost http = new HttpPost(resendEmailEndpoint);
        // Set the authorisation header
        http.setHeader("Authorization", "Bearer " + this.acceessToken.get());
        
        // Execute the HTTP request
        try (CloseableHttpResponse response = httpClient.execute(http)) {
          // Only 200, 201 and 202 count as success. Another 2xx such as 204 is reported as a
          // failure, and the body is never read.
          if (!VALID_RESPONSES.contains(response.getStatusLine().getStatusCode())) {
            throw new ServerRequestException("Unable to send account verification email.");
          }
        }
      } catch (IOException e1) {
        throw new ServerRequestException("Unable to send account verification email.", e1);
      }
  }
}
