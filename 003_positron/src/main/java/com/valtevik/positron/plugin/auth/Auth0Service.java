/*
 * Builds the Auth0 authorization URL that starts a browser login, and posts form-encoded token
 * requests to the domain's /oauth/token endpoint, parsing the JSON reply into ConnectionTokens.
 * The authorization-code exchange and the refresh-token request each build their own encoded body,
 * then share executeAuthRequest for the HTTP call and error handling. The class holds no state, so
 * one instance can serve every request.
 */
package com.valtevik.positron.plugin.auth;

import com.valtevik.positron.core.auth.ConnectionTokens;
import com.valtevik.positron.core.auth.ConnectionUtil;
import com.valtevik.positron.core.auth.exceptions.ServerRequestException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedExceptionAction;

import org.apache.commons.io.IOUtils;

import ro.sync.basic.io.QuietClosable;
import ro.sync.basic.util.URLUtil;
import ro.sync.security.Sandbox;

/**
 * Service class responsible for handling Auth0 connection.
 */
public class Auth0Service {

  /**
   * Builds the URL for redirecting the user to the Auth0 Universal Login page.
   * @return the Auth0 URL to redirect (server-side redirect)
   */
  public String buildAuthorizeUrl(String authDomain, String clientId, String redirectUrl, String audience) {
    // Every value is percent-encoded, including the domain. The doubled %% in the format string
    // yields literal %20 separators, so the scope becomes
    // "openid%20offline_access%20email%20profile%20llm:read".
    String authUrl = String.format(
        "https://%s/authorize"
        + "?client_id=%s"
        +"&response_type=code"
        +"&redirect_uri=%s"
        + "&scope=openid%%20offline_access%%20email%%20profile%%20llm:read" 
        + "&audience=%s",
        URLUtil.encodeURIComponent(authDomain),
        URLUtil.encodeURIComponent(clientId),
        URLUtil.encodeURIComponent(redirectUrl),
        URLUtil.encodeURIComponent(audience));
        
    return authUrl;
  }


  /**
   * Executes a request to Auth0 Token Endpoint to exchange Authorization Code
   * for an Access Token.
   * @param authCode The authorization code.
   * @return The connection tokens.
   * @throws ServerRequestException
   */
  public ConnectionTokens exchangeAuthCodeForToken(String authDomain, String clientId, String clientSecret, String authCode, String redirectURL) throws ServerRequestException {
    // Under OAuth, redirect_uri must match the value sent in the authorize URL, so callers pass
    // the same configured URI to both methods.
    String requestBody = String.format(
    "grant_type=authorization_code"
        + "&client_id=%s"
        +"&client_secret=%s"
        + "&code=%s"
        + "&redirect_uri=%s",
        URLUtil.encodeURIComponent(clientId),URLUtil.encodeURIComponent(clientSecret), URLUtil.encodeURIComponent(authCode), URLUtil.encodeURIComponent(redirectURL));
    
    return executeAuthRequest(authDomain, requestBody);
  }
  
  /**
   * Any exception thrown inside the action ends in the catch below, so callers only ever see
   * ServerRequestException.
   */
  protected ConnectionTokens executeAuthRequest(String authDomain, String requestBody) throws ServerRequestException {
    try {
      return Sandbox.runInSafeConnectContext(new PrivilegedExceptionAction<ConnectionTokens>() {

        @Override
        public ConnectionTokens run() throws Exception {
          // Because the domain is encoded, a value containing "/" or ":" would be escaped rather
          // than treated as a path or port.
          String auth0Url = "https://" + URLUtil.encodeURIComponent(authDomain) + "/oauth/token";
          URL url = new URL(auth0Url);
          HttpURLConnection conn = (HttpURLConnection) url.openConnection();

          conn.setDoOutput(true);
          conn.setRequestMethod("POST");
          conn.setRequestProperty("Content-Length", "" + requestBody.length());
          conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
          // The writer is closed before the response is read, which completes the request body and
          // sends the POST.
          try (OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream())) {
            writer.write(requestBody);
          }

          String responseBody = null;
          // HttpURLConnection.getInputStream throws IOException for 4xx and 5xx replies, so an
          // error status from Auth0 surfaces through the outer catch, not as a null body.
          try (InputStream responseInputStream = QuietClosable.from(conn.getInputStream())) {
            if(responseInputStream != null) {
              responseBody = utf8InputStreamToString(responseInputStream);
            }
          } 

          if (responseBody != null) {
            return ConnectionUtil.parseConnectionServerResponse(responseBody);
          } else {
            // A null body means the response stream was missing or could not be read as UTF-8.
            throw new ServerRequestException("Authentication failed.");
          }
        }}); 
            } catch (Exception e) {
                // The wrapped message keeps the original exception's text, and the cause passed on
                // is that exception's own cause.
                throw new ServerRequestException("Authentication failed: " + e.getMessage(), e.getCause());
            }
    
  }
  
  /**
   * Returns null instead of throwing on a read failure, which executeAuthRequest turns into
   * "Authentication failed.".
   */
  private String utf8InputStreamToString(InputStream inputStream) {
    try {
      StringWriter writer = new StringWriter();
      IOUtils.copy(inputStream, writer, StandardCharsets.UTF_8);
      return writer.toString();
    } catch (IOException e) {
      return null;
    }
  }


  /**
   * The refresh grant sends no redirect_uri and no code, only the stored refresh token plus the
   * client credentials.
   */
  public ConnectionTokens getRefreshRequestResponse(String refreshToken, String authDomain, String clientId, String clientSecret) throws ServerRequestException {
    String requestBody = String.format(
        "grant_type=refresh_token"
            + "&client_id=%s"
            +"&client_secret=%s"
            + "&refresh_token=%s",
            URLUtil.encodeURIComponent(clientId), URLUtil.encodeURIComponent(clientSecret), URLUtil.encodeURIComponent(refreshToken));
        
    return executeAuthRequest(authDomain, requestBody);
  }

}
