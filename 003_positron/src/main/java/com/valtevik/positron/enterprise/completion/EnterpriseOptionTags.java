package com.valtevik.positron.enterprise.completion;

/**
 * Constants used for Enterprise session's options.
 * 
 */
public class EnterpriseOptionTags {
  /**
   * The option key for current external AI service.
   */
  public static final String CURRENT_EXTERNAL_AI_SERVICE = "web.ai.positron.selected.connector";
  
  /**
   * The options prefix for the external AI service parameters.
   */
  public static final String EXTERNAL_AI_SERVICE_PARAM_PREFIX = "web-ai-positron-direct.connector.param";
  
  /**
   * LS URL option tag.
   */
  public static final String LICENSE_SERVER_URL = "oxygen.positron.plugin.license.server.url";
  /**
   * LS user option tag.
   */
  public static final String LICENSE_SERVER_USER = "oxygen.positron.plugin.license.server.user";
  
  /**
   * LS pass option tag.
   */
  public static final String LICENSE_SERVER_PASS = "oxygen.positron.plugin.license.server.pass";
  
}
