package com.valtevik.positron.enterprise.licenseserver;

/**
 * The possible License Server Responses for Positron Enterprise.
 */
public enum PositronLicenseServerResponseCode {
  
  /**
   * The user is granted to use Positron.
   */
  GRANTED,
  
  /**
   * The user is not granted to use Positron.
   */
  REJECTED,
  
  /**
   * The user does not have a valid license for Positron.
   */
  INVALID_LICENSE,
  
  /**
   * Positron was unable to connect to the License Server.
   */
  UNABLE_TO_CONNECT_LS,
  
  /**
   * The License Server validation is not used at all.
   */
  LICENSE_SERVER_VALIDATION_NOT_USED;
}
