package com.valtevik.positron.core.auth.requests;

/**
 * Notified when the refresh token changes.
 * 
 */
public interface RefreshTokenChangedListener {
  /**
  * Notifies when the refresh token has changed.
  */
  void refreshTokenChanged();
}
