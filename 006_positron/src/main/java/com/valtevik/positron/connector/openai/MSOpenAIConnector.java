/*
 * Connector for Azure-hosted OpenAI deployments. It declares endpoint, key, deployment and
 * extra-header parameters. When the resolved values are set, createAIService turns the endpoint
 * and deployment into one deployment URL and builds an MSOpenAIService from it, the key and the
 * headers. The model and moderation settings that the plain OpenAI connector offers are not
 * declared here, so the resulting service gets none.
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

public class MSOpenAIConnector extends AIConnector {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(MSOpenAIConnector.class.getName());
	
	private static final String MS_OPEN_AI_CONNECTOR_ID = "ms-azure-open-ai-connector";

	/**
	 * Only shown to the user, after the translated example label, in the endpoint field's
	 * placeholder and tooltip.
	 */
	private static final String MS_OPEN_AI_BASE_LINK = "https://docs-test-001.openai.azure.com/";
	
	@Override
	public String getConnectorId() {
		return MS_OPEN_AI_CONNECTOR_ID;
	}

	private static final Translator TRANSLATOR = Translator.getInstance(); 
	
	@Override
	public List<AIConnectorParam> getParametersList() {
		List<AIConnectorParam> params = new ArrayList<>();
		
		String baseUrlExample = new StringBuilder().append(TRANSLATOR.getTranslation("Short_Example")).append(" ").append(MS_OPEN_AI_BASE_LINK).toString();

		params.add(new AIConnectorParam(AIConnectorParamType.TEXT_FIELD, AIConnectorParamConstants.BASE_URL_PARAM_ID)
				.setLabel(TRANSLATOR.getTranslation("Endpoint") + ":").setPlaceholderText(baseUrlExample)
				.setTooltip(baseUrlExample));
		params.add(new AIConnectorParam(AIConnectorParamType.PASSWORD_TEXT_FIELD, AIConnectorParamConstants.AI_KEY_PARAM_ID)
				.setLabel(TRANSLATOR.getTranslation("Key") + ":"));

		params.add(new AIConnectorParam(AIConnectorParamType.TEXT_FIELD, AIConnectorParamConstants.DEPLOYMENT_PARAM_ID)
				.setLabel(TRANSLATOR.getTranslation("Deployment") + ":")
				.setTooltip(TRANSLATOR.getTranslation("Deployment_explanation")));

		params.add(new AIConnectorParam(AIConnectorParamType.KEY_VALUE_TABLE, AIConnectorParamConstants.EXTRA_HEADERS_PARAM_ID)
				.setLabel(TRANSLATOR.getTranslation("Extra_headers") + ":"));

		return params;
	}
	
	@Override
	public String getConnectorName() {
		return "MS Azure OpenAI";
	}

	/**
	 * The extra-headers value is cast unchecked to a list of string pairs, the form that the
	 * key-value table parameter is expected to resolve to.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public AIService createAIService(HttpClientExtraConfigProvider httpClientExtraConfigProvider) {
		Map<String, Object> resolvedParameters = getResolvedParameters();

		String endpoint = computeServiceURLAdress(resolvedParameters);

		MSOpenAIService msOpenAIService = new MSOpenAIService(httpClientExtraConfigProvider, endpoint,
				(String) resolvedParameters.get(AIConnectorParamConstants.AI_KEY_PARAM_ID),
				(List<Pair<String, String>>) resolvedParameters.get(AIConnectorParamConstants.EXTRA_HEADERS_PARAM_ID));

		return msOpenAIService;
	}

	/**
	 * Builds the deployment base URL; the result always ends in a slash, so the relative paths
	 * that Retrofit resolves against it are appended instead of replacing the last segment. For an
	 * endpoint with no path and deployment d1, the path becomes /openai/deployments/d1/. An
	 * endpoint ending in /openai/ yields the same path, without a second openai segment. A null
	 * endpoint is returned as null.
	 */
	String computeServiceURLAdress(Map<String, Object> resolvedParameters) {
		String endpoint = (String) resolvedParameters.get(AIConnectorParamConstants.BASE_URL_PARAM_ID);
		String deployment = (String) resolvedParameters.get(AIConnectorParamConstants.DEPLOYMENT_PARAM_ID);

		if (endpoint != null) {

			// Only one trailing slash or backslash is removed, so that the URL builder does not
			// produce an empty last path segment.
			if (endpoint.endsWith("\\") || endpoint.endsWith("/")) {
				endpoint = endpoint.substring(0, endpoint.length() - 1);
			}

			try {
				URIBuilder uriBuilder = new URIBuilder(endpoint);
	
				// With a null or blank deployment the path is left as given, and only a trailing
				// slash is added.
				if (deployment != null && ! deployment.isBlank()) {
					List<String> pathSegments = uriBuilder.getPathSegments();
					if (pathSegments.isEmpty()) {
						pathSegments = new ArrayList<>();
					}
					// Adds the openai segment only when the path does not already end in it, so
					// the segment is never doubled.
					if (pathSegments.isEmpty() || !"openai".equals(pathSegments.get(pathSegments.size() - 1))) {
						pathSegments.add("openai");
					}
					pathSegments.add("deployments");
					pathSegments.add(deployment);
	
					uriBuilder.setPathSegments(pathSegments);
				}
	
				endpoint = uriBuilder.build().toURL().toExternalForm() + "/";
			} catch (URISyntaxException | MalformedURLException | IllegalArgumentException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}

		return endpoint;
	}
	
}
