package com.valtevik.positron.actions;

/**
 * Holds the UI that configures action parameters on the current platform.
 */
public class ParamExpanderUIProvider {

  private static ParamExpanderUIInterface paramExpanderUI;

  private ParamExpanderUIProvider() {
  }

  public static ParamExpanderUIInterface getParamExpanderUI() {
    return paramExpanderUI;
  }

  public static void setParamExpanderUI(ParamExpanderUIInterface paramExpanderUI) {
    ParamExpanderUIProvider.paramExpanderUI = paramExpanderUI;
  }
}
