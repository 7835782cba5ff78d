package com.valtevik.positron.utilities.functions;

/**
 * Constants for configuring the Project RAG functionality.
 */
public class ProjectRAGConstants {

  /**
   * Default value for enabling RAG chat actions in the project.
   */
  public static final boolean DEFAULT_ENABLE_RAG_CHAT_ACTIONS_PROJECT = true;
  
  /**
   * Default sandbox restrictions for RAG.
   */
  public static final String DEFAULT_SANDBOX_RAG = "${pdu},${rootMapDirURL}";
  
  /**
   * Default value indicating whether to enable project write operations.
   */
  public static final boolean DEFAULT_ENABLE_PROJECT_WRITE = true;
  
  /**
   * Alternative default value indicating whether to enable project write operations.
   */
  public static final boolean WA_ENABLE_PROJECT_WRITE_DEFAULT = false;

  /**
   * Default value indicating whether to ask for confirmation before performing RAG operations.
   */
  public static final boolean DEFAULT_ASK_CONFIRM_RAG = true;
  
  /**
   * Default value indicating whether to enable external RAG operations.
   */
  public static final boolean DEFAULT_ENABLE_EXTERNAL_RAG = true;

  /**
   * Private constructor to prevent instantiation.
   * @throws UnsupportedOperationException Always thrown to prevent instantiation.
   */
  private ProjectRAGConstants() {
    // Prevent instantiation
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
}
