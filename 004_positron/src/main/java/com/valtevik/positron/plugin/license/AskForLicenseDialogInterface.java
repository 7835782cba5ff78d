package com.valtevik.positron.plugin.license;

/**
 * Interface to the dialog that allows setting a license SGN.
 */
public interface AskForLicenseDialogInterface {

  /**
   * Show the dialog and return after the user closes it.
   * 
   * @param licenseInfoProvider Provider for the current license signature.
   * @param callback Callback called if the current license is removed.
   * 
   * @return true if the user pressed the OK button, false otherwise.
   */
  boolean show(LicenseInfoProvider licenseInfoProvider, LicenseRemovedCallback callback);

  /**
   * Get the current text of the paste text area.
   * 
   * @return the text entered
   */
  String getLicenseText();
}
