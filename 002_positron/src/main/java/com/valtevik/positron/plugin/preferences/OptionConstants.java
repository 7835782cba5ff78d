package com.valtevik.positron.plugin.preferences;

/**
 * Options constants. 
 *
 */
public abstract class OptionConstants {
  /**
   * Context placeholder.
   */
  public static final String CONTEXT_PLACEHOLDER = "E.g: You are a technical writer assistant using DITA XML to document how to repair wind turbines.";
  /**
   * Context info default value.
   */
  public static final String CONTEXT_INFO_DEFAULT_VALUE = "";
  /**
   * Actions folder.
   */
  public static final String ACTIONS_FOLDER_DEFAULT_VALUE = "";
}
