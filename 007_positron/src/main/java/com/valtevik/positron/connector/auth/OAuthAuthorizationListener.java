package com.valtevik.positron.connector.auth;

/**
 * Listener for OAuth Authorization Code Flow events.
 */
public interface OAuthAuthorizationListener {

  /**
   * Called when authorization starts (browser opens).
   *
   * @param message Status message.
   */
  void onAuthorizationStarted(String message);

  /**
   * Called to update progress during authorization.
   *
   * @param message Progress message.
   */
  void onAuthorizationProgress(String message);

  /**
   * Called when authorization succeeds.
   *
   * @param message Success message.
   */
  void onAuthorizationSuccess(String message);

  /**
   * Called when authorization fails.
   *
   * @param errorMessage User-friendly error message.
   */
  void onAuthorizationError(String errorMessage);

  /**
   * Called when authorization is cancelled.
   *
   * @param message Cancellation message.
   */
  void onAuthorizationCancelled(String message);
}
