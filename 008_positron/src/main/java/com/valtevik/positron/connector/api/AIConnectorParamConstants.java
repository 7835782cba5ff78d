package com.valtevik.positron.connector.api;

/**
 * Holds only static string identifiers for connector parameters; the class is never instantiated.
 */
public class AIConnectorParamConstants {

  /**
   * API key param
   */
  public static final String AI_KEY_PARAM_ID = "ai_key_param";

  /**
   * AI base URL param
   */
  public static final String BASE_URL_PARAM_ID = "base_URL_param";

  /**
   * Deployment param
   */
  public static final String DEPLOYMENT_PARAM_ID = "deployment_param";
  
  /**
   * Extra headers param
   */
  public static final String EXTRA_HEADERS_PARAM_ID = "extra_headers_param";
  
  /**
   * Model param
   */
  public static final String MODEL_PARAM_ID = "model_param";
  
  /**
   * Default value for the model param.
   */
  public static final String MODEL_PARAM_DEFAULT_VAL = "<Default>";
  
  /**
   * Organization param
   */
  public static final String ORGANIZATION_PARAM_ID = "organization_param";
  
  /**
   * Enable/disable question moderation
   */
  public static final String ENABLE_TEXT_MODERATION_PARAM_AI = "enable_text_moderation_param";
  
  /**
   * Throws rather than staying empty, so even reflective instantiation fails.
   */
  private AIConnectorParamConstants() {
    throw new UnsupportedOperationException("Instantiation of this class is not allowed!");
  }
}
