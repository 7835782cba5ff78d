package com.valtevik.positron.core.auth;

/**
 * The tokens received from the sign-in server after a successful login.
 */
public class ConnectionTokens {
  
  /**
   * The ID token (JWT holding the user details).
   */
  private final String idToken;
  
  /**
   * The access token.
   */
  private final String accessToken;
  
  /**
   * The refresh token.
   */
  private final String refreshToken;
  
  /**
   * @param idToken      The ID token.
   * @param accessToken  The access token.
   * @param refreshToken The refresh token.
   */
  public ConnectionTokens(String idToken, String accessToken, String refreshToken) {
    this.idToken = idToken;
    this.accessToken = accessToken;
    this.refreshToken = refreshToken;
  }
  
  /**
   * @return The ID token.
   */
  public String getIdToken() {
    return idToken;
  }
  
  /**
   * @return The access token.
   */
  public String getAccessToken() {
    return accessToken;
  }
  
  /**
   * @return The refresh token.
   */
  public String getRefreshToken() {
    return refreshToken;
  }
}
