package com.valtevik.positron.utilities.functions;

/**
 * Invoke AI action helper provider.
 * Will provide a wrapper over the 'helper' interface.
 * See {@link InvokeActionHelper}
 */
public class InvokeActionHelperProvider {
  
  /**
   * Invoke action helper.
   */
  private static InvokeActionHelper helper;
  
  /**
   * Private constructor, only static access.
   */
  private InvokeActionHelperProvider() {
  }
  
  /**
   * @return the invoke action helper.
   */
  public static InvokeActionHelper getInvokeActionHelper() {
    // The result is null until setInvokeActionHelper is called, and
    // InvokeActionFunctionSignature.isEnabled treats null as disabled.
    return helper;
  }

  /**
   * Sets the invoke action helper
   * @param helper the helper to set
   */
  public static void setInvokeActionHelper(InvokeActionHelper helper) {
    // Passing null disables 'invoke_ai_action'.
    InvokeActionHelperProvider.helper = helper;
  }
}
