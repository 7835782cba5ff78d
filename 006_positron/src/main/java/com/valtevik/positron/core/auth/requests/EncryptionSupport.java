package com.valtevik.positron.core.auth.requests;

/**
 * Encryption/security support.
 */
public interface EncryptionSupport {

  /**
   * Encrypts text using the user's security key.
   * 
   * @param text text to encrypt.
   * 
   * @return  encrypted text.
   */
  public String encrypt(String text);
  
  /**
   * Decrypts text using the user's security key.
   * 
   * @param cyphertext text to decrypt.
   * 
   * @return  decrypted text.
   */
  public String decrypt(String cyphertext);
}
