package com.valtevik.positron.utilities.functions;

/**
 * Default options values
 * 
 */
public class FunctionsAndRAGConstants {
 
  /**
   * Project based RAG enabled by default ?
   */
  public static final boolean DEFAULT_ENABLE_PROJECT_BASED_RAG = true;
  
  /**
   * Default locations to which read and write access is limited
   */
  public static final String DEFAULT_LOCATIONS_TO_LIMIT_READ_WRITE_ACCESS_TO = "${pdu}, ${rootMapDirURL}";

  /**
   * By default, limit read and write access to specified folders
   */
  public static final boolean DEFAULT_ENABLE_LIMIT_READ_WRITE_ACCESS_TO = true;
  
  /**
   * By default, allow writing to project resource
   */
  public static final boolean DEFAULT_ENABLE_PROJECT_WRITE = true;

  /**
   * by default, writing functions are disabled
   */
  public static final boolean WA_ENABLE_PROJECT_WRITE_DEFAULT = false;
  
  /**
   * Ask for confirmation for RAG functions
   */
  public static final boolean DEFAULT_ASK_CONFIRM_RAG = true;
  
  /**
   * Functions enabled by default for all service users
   */
  public static final boolean DEFAULT_ENABLE_FUNCTIONS = true;
  
  /**
   * External plugin contributed RAG enabled by default
   */
  public static final boolean DEFAULT_ENABLE_EXTERNAL_RAG = true;
  
  
  /**
   * Private constructor 
   */
  private FunctionsAndRAGConstants() {
    // Throwing instead of leaving the body empty also blocks instances made through reflection
    // with access overridden, so the class is only a holder of default option values.
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
}
