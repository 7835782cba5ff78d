package com.valtevik.positron.plugin.license;

/**
 * Passed to the Ask for License dialog to supply license details.
 */
public interface LicenseInfoProvider {


  /**
   * @return The license signature.
   */
  String getLicenseSignature();
}
