/*
 * Parameter ids shared by the parameter descriptors and the resolved parameter maps that the
 * connectors read in createAIService.
 */
package com.valtevik.positron.connector.api;

public class AIConnectorParamConstants {
	
	public static final String AI_KEY_PARAM_ID = "ai_key_param";
	
	public static final String BASE_URL_PARAM_ID = "base_URL_param";

	public static final String DEPLOYMENT_PARAM_ID = "deployment_param";

	public static final String EXTRA_HEADERS_PARAM_ID = "extra_headers_param";

	public static final String MODEL_PARAM_ID = "model_param";

	/**
	 * The first choice and default value of the OpenAI model combo box.
	 */
	public static final String MODEL_PARAM_DEFAULT_VAL = "<Default>";

	public static final String ORGANIZATION_PARAM_ID = "organization_param";
	
	public static final String ENABLE_TEXT_MODERATION_PARAM_AI = "enable_text_moderation_param";

	/**
	 * Throws even when reached through reflection, so no instance can exist.
	 */
	private AIConnectorParamConstants() {
		super();
		throw new UnsupportedOperationException("Instantiation of this class is not allowed!");
	}
}
