package com.valtevik.positron.enterprise.licenseserver;

import com.valtevik.ai.positron.license.EnterpriseLicenseChecker;
import com.valtevik.ai.positron.license.exception.InvalidLicenseException;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;

/**
 * Checks the user's license from the License Server.
 */
public class LicenseServerChecker {
  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(LicenseServerChecker.class);

  /**
   * Private constructor for utility class.
   */
  private LicenseServerChecker() {
    throw new UnsupportedOperationException("Instantiation of this class is not allowed!");
  }
  
  /**
   * Check the license using the License Server API.
   * 
   * @param currentUsername The current user name.
   * 
   * @return Positron.LS response code for the request to use Positron
   */
  public static PositronLicenseServerResponseCode checkLicenseNow(String currentUsername) {
    // The catch for InvalidLicenseException must stay before the generic catch so that an invalid
    // license is not reported as a connection failure.
    try {
      LicenseServerAPIResponse requestedLicense = requestLicenseNow(currentUsername);
      // A null response means no License Server URL is configured. It falls through to
      // LICENSE_SERVER_VALIDATION_NOT_USED.
      if(requestedLicense != null) {
        //The License Server Validation WAS taken into account
        if(requestedLicense.getResponseCode().startsWith("LIC_GRANTED")) {
          //The license validates
          EnterpriseLicenseChecker.getInstance().checkAIPositronWebAuthorLicense(requestedLicense.getLicenseText());
          // A grant alone is not enough. The returned license text must also pass the enterprise
          // license check, or INVALID_LICENSE results.
          return PositronLicenseServerResponseCode.GRANTED;
        }else {
          //The license does not allow the current user to use Positron.LS
          log.error(requestedLicense.getResponseCode());
          return PositronLicenseServerResponseCode.REJECTED;
        }
      }
    }catch(InvalidLicenseException e) {
      log.error(e.getMessage(), e);
      return PositronLicenseServerResponseCode.INVALID_LICENSE;
    }catch (Exception e) {
      // Every other exception counts as a connection failure. This includes a malformed URL, an
      // HTTP error status and a malformed grant response.
      log.error(e.getMessage(), e);
      //The License Server was not available
      return PositronLicenseServerResponseCode.UNABLE_TO_CONNECT_LS;
    }
    //No License Server is configured, so the License Server Validation was not applied.
    return PositronLicenseServerResponseCode.LICENSE_SERVER_VALIDATION_NOT_USED;
  }

  /**
   * Get the License from the License Server API.
   *
   * @param currentUsername The current user name.
   *
   * @return the response from the License Server API, or <code>null</code> if no License Server is configured.
   * @throws Exception Problem connecting to the License Server.
   */
  public static LicenseServerAPIResponse requestLicenseNow(String currentUsername) throws Exception {
    //Check if there's a License Server - if we can send it a request
    PluginWorkspace pw = PluginWorkspaceProvider.getPluginWorkspace();
    WSOptionsStorage optionsStorage = pw.getOptionsStorage();
    String lsURL = optionsStorage.getOption("oxygen.positron.plugin.license.server.url", null);  
    // Only a missing URL disables the check. A non-null but malformed URL makes the request throw
    // instead.
    if (Objects.nonNull(lsURL)) {
      String lsUser = optionsStorage.getOption("oxygen.positron.plugin.license.server.user", null);
      // The password is stored in encrypted form and decrypted just before use.
      String lsPass = pw.getUtilAccess().decrypt(optionsStorage.getOption("oxygen.positron.plugin.license.server.pass", null));

      return LicenseServerRequestFactory.requestLicense(lsURL, lsUser, lsPass, currentUsername);
    }
    return null;
  }

}
