package com.valtevik.positron.plugin.license;

/**
 * Interface for when a License is removed.
 */
public interface LicenseRemovedCallback {
  /**
   * License has been removed.
   */
  void licenseRemoved();
}
