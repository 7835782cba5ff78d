package com.valtevik.positron.plugin.license;

/**
 * Provider for license dialogs in the plugin.
 */
public interface AskForLicensDialogProvider {
  
  /**
   * The dialog used to ask for the license number.
   * 
   * @return The dialog.
   */
  AskForLicenseDialogInterface getAskForLicenseDialog();
}
