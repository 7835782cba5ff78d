package com.valtevik.positron.connector.auth;

/**
 * Marks that an instance is enabled to perform the OAuth 2.0 authorization code flow.
 */
public interface OAuthCodeFlowEnabled {
  /**
   * Sets the {@link OAuthCodeFlowHelper} instance to be used for the OAuth code flow.
   * @param oAuthCodeFlowHelper The {@link OAuthCodeFlowHelper}.
   */
  void setOAuthCodeFlowHelper(OAuthCodeFlowHelper oAuthCodeFlowHelper);
}
