package com.valtevik.positron.core.auth.requests;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.util.UtilAccess;

/**
 * Uses oxygen encryption support for encrypting the refresh token.
 *
 */
public class OxygenEncryptionSupport implements EncryptionSupport {

  /**
   * Oxygen Encryption support
   *    
   * @param password password to encrypt
   * 
   * @return encrypted password.
   */
  @Override
  public String encrypt(String password) {
    // Delegates to the workspace UtilAccess, so a value encrypted here must be decrypted through
    // the same facility.
    return getUtilAccess().encrypt(password);
  }

  /**
   * Oxygen Decryption support
   *    
   * @param cyphertext text to decrypt
   * 
   * @return decrypted text.
   */
  @Override
  public String decrypt(String cyphertext) {
    return getUtilAccess().decrypt(cyphertext);
  }
  
  /**
   * Get the {@link UtilAccess}
   * 
   * @return {@link UtilAccess}
   */
  private UtilAccess getUtilAccess() {
    // Looked up on every call, so a plugin workspace is needed when a method is called, not when
    // the object is built.
    return PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess();
  }

}
