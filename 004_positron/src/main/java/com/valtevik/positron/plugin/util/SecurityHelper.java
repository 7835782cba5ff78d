package com.valtevik.positron.plugin.util;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.util.UtilAccess;

/**
 * Encrypts and decrypts the texts stored in the options through the host utilities.
 */
public class SecurityHelper {

  private static final SecurityHelper INSTANCE = new SecurityHelper();

  private SecurityHelper() {
  }

  public static SecurityHelper getInstance() {
    return INSTANCE;
  }

  /**
   * @param text The text to encrypt.
   * 
   * @return The encrypted text, <code>null</code> for a <code>null</code> text.
   */
  public String encryptText(String text) {
    return text == null ? null : getUtilAccess().encrypt(text);
  }

  /**
   * @param text The encrypted text.
   * 
   * @return The decrypted text, <code>null</code> when it cannot be decrypted.
   */
  public String decryptText(String text) {
    return text == null ? null : getUtilAccess().decrypt(text);
  }

  private static UtilAccess getUtilAccess() {
    return PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess();
  }
}
