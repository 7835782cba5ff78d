/*
 * Reads the encrypted license from the options storage, decrypts it, parses it as an enterprise
 * license and returns its signature. An InvalidLicenseException is only logged at debug level, so
 * callers get an empty string instead of an error.
 */
package com.valtevik.positron.plugin.license;

import com.valtevik.ai.positron.license.EntepriseLicenseInfo;
import com.valtevik.ai.positron.license.EnterpriseLicenseInfoUtil;
import com.valtevik.ai.positron.license.exception.InvalidLicenseException;
import com.valtevik.positron.plugin.util.SecurityHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Provide the current user's license information.
 */
public class DefaultLicenseInfoProvider implements LicenseInfoProvider {
  /**
   * Logging facility. 
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultLicenseInfoProvider.class);

  @Override
  public String getLicenseSignature() {
    final String encryptedLicense = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage()
        .getOption("oxygen.positron.plugin.direct.connection.key", null);
    
    // Empty default, returned when the license has no signature or fails to load; the license
    // dialog treats a blank value as no license and disables Remove.
    String sgnVal = "";
    try {
      String decryptedLicense = SecurityHelper.getInstance().decryptText(encryptedLicense);
      final EntepriseLicenseInfo loadedLicense = EnterpriseLicenseInfoUtil.loadLicense(decryptedLicense);
      
      final String signature = loadedLicense.getSignature();
      if (signature != null) {
        sgnVal = signature;
      }
    } catch (InvalidLicenseException e) {
      LOGGER.debug(e.getMessage(), e);
    }
    return sgnVal;
  }
}
