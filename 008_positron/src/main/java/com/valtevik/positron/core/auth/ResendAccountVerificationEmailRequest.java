/*
 * Sends an authenticated POST to the server's resend-email endpoint and reports any failure as a
 * ServerRequestException. The constructor only stores its inputs. resendEmailVerification then
 * builds the URL, asks the proxy provider for that URL's proxy, gets a client from
 * ConnectionUtil.getHttpClientBuilder, sends the request and checks the status code.
 */
package com.valtevik.positron.core.auth;

import com.valtevik.positron.core.auth.exceptions.ServerRequestException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;

import ro.sync.basic.util.URLUtil;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyConnectionInfo;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyDetailsProvider;

/**
 * Performs the server request for resending account verification email.
 */
public class ResendAccountVerificationEmailRequest {
  /**
   * Only these three codes count as success, so a 204 or a redirect raises the failure exception.
   */
  private static final List<Integer> VALID_RESPONSES = Arrays.asList(200, 201, 202);
  private static final String RESEND_EMAIL_ENDPOINT = "%s/api/users/resendEmail";
  private String serverUrl;
  private Optional<String> acceessToken;
  private ProxyDetailsProvider proxyProvider;
  
  /**
   * @param serverUrl The server URL.
   * @param acessToken Valid access token.
   * @param proxyProvider The proxy provider.
   */
  public ResendAccountVerificationEmailRequest(String serverUrl,
      Optional<String> acessToken, ProxyDetailsProvider proxyProvider) {
    this.serverUrl = serverUrl;
    this.acceessToken = acessToken;
    this.proxyProvider = proxyProvider;
  }
  
  /**
   * Resends the account verification email. 
   * @throws ServerRequestException When communication with the server fails.
   */
  public void resendEmailVerification() throws ServerRequestException {
    String resendEmailEndpoint = String.format(RESEND_EMAIL_ENDPOINT, serverUrl);
    ProxyConnectionInfo proxyInfo = proxyProvider.getProxyConnectionInfo(URLUtil.convertToURL(resendEmailEndpoint));
    try (CloseableHttpClient httpClient = ConnectionUtil.getHttpClientBuilder(proxyInfo).build()) {
      // The token Optional must hold a value, because get() throws NoSuchElementException when it
      // is empty and the IOException handler below does not catch that.
      HttpPost http = new HttpPost(resendEmailEndpoint);
      // Add the token in the headers.
      http.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + acceessToken.get());
      CloseableHttpResponse response = httpClient.execute(http);
      if (!VALID_RESPONSES.contains(response.getStatusLine().getStatusCode())) {
        throw new ServerRequestException("Unable to send account verification email.");
      }
    } catch (IOException e) {
      // I/O failures, including those from closing the client, get the same message as a bad
      // status.
      throw new ServerRequestException("Unable to send account verification email.", e);
    }
  }
}
