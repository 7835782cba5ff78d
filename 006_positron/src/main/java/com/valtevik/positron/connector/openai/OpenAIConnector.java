/*
 * Connector for the public OpenAI API. It declares the address, key, organization, default model,
 * moderation toggle and extra-header parameters. createAIService later reads their resolved values
 * and builds an OpenAIService whose base URL points at the versioned API root. The model value is
 * declared but not read in createAIService.
 */
package com.valtevik.positron.connector.openai;

import com.valtevik.positron.connector.api.AIConnector;
import com.valtevik.positron.connector.api.AIConnectorParam;
import com.valtevik.positron.connector.api.AIConnectorParamConstants;
import com.valtevik.positron.connector.api.AIConnectorParamType;
import com.valtevik.positron.connector.api.AIService;
import com.valtevik.positron.connector.api.HttpClientExtraConfigProvider;
import com.valtevik.positron.connector.api.Pair;
import com.valtevik.positron.core.plugin.Translator;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenAIConnector extends AIConnector {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(MSOpenAIConnector.class.getName());
	
	public static final String OPEN_AI_CONNECTOR_ID = "open-ai-connector";
	
	private static final Translator TRANSLATOR = Translator.getInstance();
	
	@Override
	public List<AIConnectorParam> getParametersList() {
		List<AIConnectorParam> params = new ArrayList<>();

		// The address defaults to the public OpenAI host, without any version path.
		params.add(new AIConnectorParam(AIConnectorParamType.TEXT_FIELD, AIConnectorParamConstants.BASE_URL_PARAM_ID)
				.setLabel(TRANSLATOR.getTranslation("Address") + ":").setDefaultValue("https://api.openai.com/"));
		
		params.add(new AIConnectorParam(AIConnectorParamType.PASSWORD_TEXT_FIELD, AIConnectorParamConstants.AI_KEY_PARAM_ID)
				.setLabel(TRANSLATOR.getTranslation("Key") + ":"));

		params.add(new AIConnectorParam(AIConnectorParamType.TEXT_FIELD, AIConnectorParamConstants.ORGANIZATION_PARAM_ID)
				.setLabel(TRANSLATOR.getTranslation("Organization") + ":").setPlaceholderText(TRANSLATOR.getTranslation("OpenAI_Connector_Organization_Placeholder"))
				.setTooltip(TRANSLATOR.getTranslation("Organization_explanation")));
		
		// The default marker comes first, so the combo box's default value is also its first
		// choice.
		List<Object> defaultModels = new ArrayList<Object>();
		defaultModels.add(AIConnectorParamConstants.MODEL_PARAM_DEFAULT_VAL);
		defaultModels.add("gpt-3.5-turbo");
		defaultModels.add("gpt-4");
		defaultModels.add("gpt-4-turbo-preview");
		
		params.add(new AIConnectorParam(AIConnectorParamType.COMBO_BOX, AIConnectorParamConstants.MODEL_PARAM_ID)
				.setLabel(TRANSLATOR.getTranslation("Default_model") + ":").setTooltip(TRANSLATOR.getTranslation("Default_model_explanation")).setValues(defaultModels)
				.setDefaultValue(AIConnectorParamConstants.MODEL_PARAM_DEFAULT_VAL));
		
		// Moderation defaults to on. The resolved Boolean becomes the service's
		// shouldApplyModeration flag.
		params.add(new AIConnectorParam(AIConnectorParamType.CHECK_BOX, AIConnectorParamConstants.ENABLE_TEXT_MODERATION_PARAM_AI)
				.setLabel(TRANSLATOR.getTranslation("Enable_text_moderation")).setDefaultValue(Boolean.TRUE)
				.setTooltip(TRANSLATOR.getTranslation("Enable_text_moderation_explanation")));
		
		params.add(new AIConnectorParam(AIConnectorParamType.KEY_VALUE_TABLE, AIConnectorParamConstants.EXTRA_HEADERS_PARAM_ID)
				.setLabel(TRANSLATOR.getTranslation("Extra_headers") + ":"));

		return params;
	}

	@Override
	public String getConnectorId() {
		return OPEN_AI_CONNECTOR_ID;
	}

	@Override
	public String getConnectorName() {
		return "OpenAI";
	}

	@SuppressWarnings("unchecked")
	@Override
	public AIService createAIService(HttpClientExtraConfigProvider httpClientExtraConfigProvider) {
		Map<String, Object> resolvedParameters = getResolvedParameters();

		// The address is normalized to the API root before the service is built.
		String baseUrl = (String) resolvedParameters.get(AIConnectorParamConstants.BASE_URL_PARAM_ID);
		if (baseUrl != null) {
			try {
				URIBuilder uriBuilder = new URIBuilder(baseUrl);
				// Replaces any path the user gave: a host-only address and the same host ending in
				// /foo both become the host followed by /v1/. The trailing slash lets the relative
				// chat/completions and moderations paths be appended.
				uriBuilder.setPath("/v1/");
				baseUrl = uriBuilder.build().toURL().toExternalForm();
			} catch (URISyntaxException | MalformedURLException | IllegalArgumentException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}

		return new OpenAIService(httpClientExtraConfigProvider, baseUrl,
				(String) resolvedParameters.get(AIConnectorParamConstants.AI_KEY_PARAM_ID),
				(String) resolvedParameters.get(AIConnectorParamConstants.ORGANIZATION_PARAM_ID),
				(List<Pair<String, String>>) resolvedParameters.get(AIConnectorParamConstants.EXTRA_HEADERS_PARAM_ID),
				(Boolean) resolvedParameters.get(AIConnectorParamConstants.ENABLE_TEXT_MODERATION_PARAM_AI));
	}
}
