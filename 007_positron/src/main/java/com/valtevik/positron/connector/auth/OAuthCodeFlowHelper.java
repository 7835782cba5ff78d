package com.valtevik.positron.connector.auth;

import java.util.concurrent.CompletableFuture;

/**
 * OAuth authorization code flow helper.
 */
public interface OAuthCodeFlowHelper {
  /**
   * Starts the authorization process.
   *
   * @param authorizationUrl The authorization URL to open in the browser.
   * @param redirectUri The redirect URI where the authorization code will be received.
   * @param clientId OAuth client identifier.
   * @param scope Requested OAuth scope.
   *
   * @return CompletableFuture that will be completed with the authorization code.
   */
  CompletableFuture<String> startAuthorization(String authorizationUrl, final String redirectUri, String clientId, String scope);

  /**
   * Stores the access token.
   *
   * @param clientId OAuth client identifier.
   * @param accessToken Access token to store.
   */
  void saveAccessToken(String clientId, String accessToken);

  /**
   * Loads the access token.
   *
   * @param clientId OAuth client identifier.
   * @return The previously stored access token, or null if none.
   */
  String loadAccessToken(String clientId);

  /**
   * Removes an access token.
   *
   * @param clientId OAuth client identifier.
   */
  void clearAccessToken(String clientId);
}
