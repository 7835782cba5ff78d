package com.valtevik.positron.enterprise;

import java.util.List;

import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.license.LicenseInformationProvider;

/**
 * Service used for getting enterprise information
 */
public class EnterpriseInfoProvider {
  
  /**
   * Constructor.
   */
  private EnterpriseInfoProvider() {
    
  }
  
  /**
   * Check if is a valid license. 
   * 
   * @return <code>true</code> in case it is licensed.
   */
  public static boolean isLicensed() {
    // Returns false whenever the workspace, its license provider or the component list is missing,
    // so a missing license context counts as unlicensed.
    boolean toReturn = false;
    PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
    if (pluginWorkspace != null) {
      LicenseInformationProvider licenseInformationProvider = pluginWorkspace.getLicenseInformationProvider();
      if (licenseInformationProvider != null) {
        List<String> components = licenseInformationProvider.getComponents();
        if (components != null) {
          boolean isProductWithFreeAccessToPositron = hasFreeAccessToPositron(components);
          // Either a product component that includes Positron or a dedicated Positron component is
          // enough; the component names are matched exactly and case-sensitively.
          if (isProductWithFreeAccessToPositron || hasPositronLicenseComponent(components)) {
            toReturn = true;
          }
        } 
      }
    }
    
    return toReturn;
  }

  /**
   * @param components Components list.
   * 
   * @return <code>true</code> if the current license components allow free access to Positron. 
   */
  private static boolean hasFreeAccessToPositron(List<String> components) {
    // Having either of these product components grants access with no separate Positron component.
    boolean isWebAuthorProduct = components.contains("Web-Author");
    boolean isContentFusion = components.contains("Content-Fusion");
    
    return isWebAuthorProduct || isContentFusion;
  }

  /**
   * @param components Component list.
   * 
   * @return <code>true</code> if the current license has a Positron Assistant component.
   */
  private static boolean hasPositronLicenseComponent(List<String> components) {
    return components.contains("AI-Positron");
  }
}
