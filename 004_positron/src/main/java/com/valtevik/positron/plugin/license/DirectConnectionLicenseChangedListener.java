package com.valtevik.positron.plugin.license;

/**
 * Listener notified when the license changes.
 */
public interface DirectConnectionLicenseChangedListener {
  /**
   * Called when the license changes.
   */
  void licenseChanged();
}
