package com.valtevik.positron.core.auth.requests;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Supports storing and retrieving the refresh token.
 */
/*package*/ class RefreshTokenStore {
  
  
  /**
   * The Logger instance.
   */
  private static final Logger logger = LoggerFactory.getLogger(RefreshTokenStore.class.getName());
  
  /**
   * Encryption support.
   */
  private EncryptionSupport encryptionSupport;
  
  /**
   * Constructor.
   */
  public RefreshTokenStore() {
    // Always uses Oxygen's encryption. No other EncryptionSupport can be supplied.
    this.encryptionSupport = new OxygenEncryptionSupport();
  }
  
  /**
   * @return An {@link Optional} value possibly containing user's refresh token.
   *         The optional is empty if the refresh token is absent.
   */
  public Optional<String> getRefreshTokenFromOptions() {
    String erefreshToken = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage()
        .getOption("oxygen.positron.plugin.refresh.token", "");
    // The stored value is encrypted, so it is decrypted on read. A null option gives an empty
    // Optional without calling decrypt.
    return Optional.ofNullable(erefreshToken).map(this.encryptionSupport::decrypt);
  }
  
  /**
   * Stores in plugin configuration options the user's refresh token.
   * <br><br>
   * The refresh token is required for later authentication requests if the normal
   * access tokens with a short life time are expired.  The refresh toen is stored 
   * in the encrypted form.
   * 
   * @param nrefreshToken user's refresh token, encrypted before being stored
   */
  public void storeRefreshTokenInOptions(String nrefreshToken) {
    try {
      // Any failure, including during encryption, is only logged at debug level and is not passed
      // on to the caller.
      PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage()
          .setOption("oxygen.positron.plugin.refresh.token", this.encryptionSupport.encrypt(nrefreshToken));
    } catch (Exception e) {
      logger.debug(e.getMessage(), e);
    }
  } 
  
  /**
   * Resets the refresh token.
   */
  public void clearRefreshToken() {
    PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().setOption("oxygen.positron.plugin.refresh.token", null);
  }
}
