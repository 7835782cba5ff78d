package com.valtevik.positron.plugin.license;

import com.google.common.collect.ImmutableSet;
import com.valtevik.ai.positron.license.EnterpriseLicenseChecker;
import com.valtevik.ai.positron.license.exception.InvalidLicenseException;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.util.SecurityHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.license.LicenseInformationProvider;

/**
 * Direct connection license manager.
 */
public class DirectConnectionLicenseManager {
  /**
   * The logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(DirectConnectionLicenseManager.class);
  
  /**
   * The license changed listeners.
   */
  private final List<DirectConnectionLicenseChangedListener> directConnectionLicenseChangedListeners = 
      new ArrayList<>();
  
  /**
   * License info provider.
   */
  private final LicenseInfoProvider licenseInfoProvider = new DefaultLicenseInfoProvider();
  
  /**
   * Accepted Oxygen enterprise categories.
   */
  private static final Set<String> OXYGEN_ENTEPRISE_CATEGORIES = 
      ImmutableSet.of(
          "Enterprise", 
          "Enterprise-Floating", 
          "Enterprise-Managed-Named-User", 
          "Enterprise-Corporate", 
          "Enterprise-Site");

  /**
   * The provider for the Ask for License dialog.
   */
  private static AskForLicensDialogProvider askForLicenseDialogProvider;
  
  /**
   * Singleton helper.
   */
  private static final class SingletonHelper {
    /**
     * The holder class is only loaded on the first getInstance call, so the instance is created
     * lazily, and JVM class initialization makes its creation thread-safe.
     */
    static final DirectConnectionLicenseManager INSTANCE = new DirectConnectionLicenseManager();
  }
  
  /**
   * Private singleton constructor.
   */
  private DirectConnectionLicenseManager() {
    // Nothing
  }
  
  /**
   * Get singleton instance.
   * 
   * @return The singleton instance.
   */
  public static DirectConnectionLicenseManager getInstance() {
    return SingletonHelper.INSTANCE;
  }
  
  /**
   * Sets the provider for the Ask For License dialog.
   * 
   * @param askForLicenseDialogProvider The provider of the license dialog.
   */
  public static void setAskForLicensDialogProvider(AskForLicensDialogProvider askForLicenseDialogProvider) {
    // Shared by every caller of the singleton, and askForLicense reads it without a null check, so
    // it has to be set before the first askForLicense call.
    DirectConnectionLicenseManager.askForLicenseDialogProvider = askForLicenseDialogProvider;
  }
  
  /**
   * Open the dialog used to ask for the direct connection license.
   */
  public void askForLicense() {
    AskForLicenseDialogInterface askForLicenseDialog = askForLicenseDialogProvider.getAskForLicenseDialog();
    // show returns true when a license text should be validated. The callback passed here runs on
    // license removal: it clears the stored key and notifies listeners.
    if (askForLicenseDialog.show(licenseInfoProvider, () -> {
      // The license was removed, clear the stored key
      PluginWorkspaceProvider
        .getPluginWorkspace()
        .getOptionsStorage()
        .setOption("oxygen.positron.plugin.direct.connection.key", null);
      
      // Notify the listeners
      directConnectionLicenseChangedListeners.forEach(DirectConnectionLicenseChangedListener::licenseChanged);
    })) {
      // If the user entered a license and pressed Apply, validate the license
      try {
        String licensePlainText = askForLicenseDialog.getLicenseText();
        // Validation comes before storing, so a rejected key never replaces the stored one. Only
        // the encrypted form is saved.
        checkLicenseInternal(licensePlainText);
        PluginWorkspaceProvider
          .getPluginWorkspace()
          .getOptionsStorage()
          .setOption("oxygen.positron.plugin.direct.connection.key", SecurityHelper.getInstance().encryptText(licensePlainText));
        
        // Notify the listeners
        directConnectionLicenseChangedListeners.forEach(DirectConnectionLicenseChangedListener::licenseChanged);
      } catch (InvalidLicenseException ex) {
        LOGGER.debug(ex.getMessage(), ex);
        
        // The only button is given result id 1. Any other result, such as the dialog being closed,
        // ends without a retry. Each retry reopens the dialog through a recursive call.
        int result = PluginWorkspaceProvider.getPluginWorkspace().showWarningDialog(Translator.getInstance().getTranslation("Error"), 
            ex.getMessage(), new String[] {"OK"}, new int[] {1});
        
        if (result == 1) {
          // The user pressed OK
          askForLicense();
        }
      }
    }
  }
  
  /**
   * Validates the license.
   * @throws InvalidLicenseException If the license is not valid.
   */
  public void checkDirectConnectionLicense() throws InvalidLicenseException {
    // Check if we are covered by an Oxygen Enterprise one, and if we are, we don't need a Direct connection license
    if (!isCoveredByOxygenEnterpriseLicense()) {
      // Null when no key was ever saved or after the license was removed.
      String encryptedLicenseKey = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().getOption(
          "oxygen.positron.plugin.direct.connection.key", null);
      checkLicenseInternal(SecurityHelper.getInstance().decryptText(encryptedLicenseKey));
    }
  }

  /**
   * Checks if positron access was granted through an Oxygen Enterprise license.
   * 
   * @return <code>True</code> if the user can access Positron using an Oxygen Enterprise license.
   */
  public boolean isCoveredByOxygenEnterpriseLicense() {
    // Reports false when the workspace or its license provider is unavailable, so the caller falls
    // back to checking the stored direct connection key.
    if (PluginWorkspaceProvider.getPluginWorkspace() != null) {
      LicenseInformationProvider licenseInformationProvider = PluginWorkspaceProvider.getPluginWorkspace().getLicenseInformationProvider();
      if (licenseInformationProvider != null) {
        String category = licenseInformationProvider.getCategory();
        
        // Needs an exact, case-sensitive match against the fixed category set. A null category
        // means not covered.
        return category != null && OXYGEN_ENTEPRISE_CATEGORIES.contains(category);
      }
    }
    
    return false;
  }

  /**
   * Performs the actual verification of the license.
   * @param licenseText License text.
   * @throws InvalidLicenseException Invalid license exception.
   */
  private void checkLicenseInternal(String licenseText) throws InvalidLicenseException {
    EnterpriseLicenseChecker.getInstance().checkAIPositronLicense(licenseText);
  }
  
  /**
   * Adds a listener to be notified when the direct connection license changes.
   * 
   * @param directLicenseChangedListener The listener to add.
   */
  public void addDirectConnectionLicenseListener(DirectConnectionLicenseChangedListener directLicenseChangedListener) {
    // Listeners are notified in registration order. Duplicates are not filtered out, and no method
    // removes a listener.
    directConnectionLicenseChangedListeners.add(directLicenseChangedListener);
  }
}
