package com.valtevik.ai.positron.license.exception;

/**
 * Thrown when a license key is malformed, badly signed, expired or issued for another component.
 */
public class InvalidLicenseException extends Exception {

  /**
   * Constructor.
   *
   * @param message The reason.
   */
  public InvalidLicenseException(String message) {
    super(message);
  }

  /**
   * Constructor.
   *
   * @param message The reason.
   * @param cause   The cause.
   */
  public InvalidLicenseException(String message, Throwable cause) {
    super(message, cause);
  }
}
