package com.valtevik.positron.plugin.preferences;

/**
 *  Constants for the AI connector configuration
 */
public class AiConnectorConstants {
  /**
   * The  default connector ID
   */
  // this is the open ai connector for now
  public static final String DEFAULT_CONNECTOR_ID = "open-ai-connector";
  
  /**
   * This is the key  for the 'Positron connection' option
   */
  public static final String POSITRON_SERVICE_CONNECTION_OPTION = "positron.service.connection";
  
  /**
   * This is the key for 'direct connection' option
   */
  public static final String DIRECT_CONNECTION_OPTION = "direct.connection"; 
}
