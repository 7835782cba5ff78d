package com.valtevik.positron.utilities.functions;

/**
 * Provider for {@link ValidateContentHelper}s.
 */
public class ValidateContentHelperProvider {
  
  /**
   * Hidden from instantiation.
   */
  private ValidateContentHelperProvider() {}
  
  /**
   * {@link ValidateContentHelper} provided to us by the plugins that offer validation services.
   */
  private static ValidateContentHelper helper;

  /**
   * Returns null until a plugin registers a helper. The validation function signatures check for
   * that null to disable themselves.
   */
  public static ValidateContentHelper getValidateContentHelper() {
    return helper;
  }

  public static void setInvokeActionHelper(ValidateContentHelper helper) {
    ValidateContentHelperProvider.helper = helper;
  }
}
