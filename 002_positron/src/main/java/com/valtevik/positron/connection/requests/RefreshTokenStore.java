package com.valtevik.positron.connection.requests;

import java.util.Optional;

import com.valtevik.positron.core.auth.requests.EncryptionSupport;
import com.valtevik.positron.core.auth.requests.OxygenEncryptionSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Store for refresh token.
 * 
 * 
 */
class RefreshTokenStore {
  
  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(RefreshTokenStore.class.getName());

  /**
   * Encryption utility.
   */
  private EncryptionSupport encryptionSupport = new OxygenEncryptionSupport();

  /**
   * Get refresh token from options.
   * 
   * @return Refresh token.
   */
  public Optional<String> getRefreshTokenFromOptions() {
    // The default is "", so the Optional is empty only when the storage itself returns null.
    String encryptedToken =
        PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().getOption(
            "oxygen.positron.plugin.refresh.token",
            "");

    return Optional.ofNullable(encryptedToken).map(encryptionSupport::decrypt);
  }

  /**
   * Store refresh token in options.
   * 
   * @param refreshToken Refresh token.
   */
  public void storeRefreshTokenInOptions(String refreshToken) {
    try {
      // The token is only ever persisted encrypted; a failure in encryption leaves the previous
      // value in place, and errors are logged at debug level only.
      PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().setOption(
          "oxygen.positron.plugin.refresh.token",
          encryptionSupport.encrypt(refreshToken));
    } catch (Exception e) {
      logger.debug(e.getMessage(), e);
    }
  }

  /**
   * Remove the refresh token from options.
   */
  public void clearRefreshToken() {
    // Setting null removes the token, so later reads fall back to the default.
    PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().setOption(
        "oxygen.positron.plugin.refresh.token",
        null);
  }
}
