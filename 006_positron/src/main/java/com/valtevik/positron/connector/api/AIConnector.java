package com.valtevik.positron.connector.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Base for connectors. It holds the user's resolved parameter values and turns them into an
 * AIService.
 */
public abstract class AIConnector implements AIParamsProvider {

	private final Map<String, Object> resolvedParameters = new HashMap<>();

	public abstract String getConnectorId();
	
	public abstract String getConnectorName();

	/**
	 * Creates the AI service based on the resolved parameters.
	 * 
	 * @param httpClientExtraConfigProvider Configures the HTTP client.
	 * @return The AI service.
	 */
	public abstract AIService createAIService(HttpClientExtraConfigProvider httpClientExtraConfigProvider);

	@Override
	public Map<String, Object> getResolvedParameters() {
		// This is the live map, so changes made by a caller are seen by createAIService.
		return resolvedParameters;
	}

	@Override
	public void setResolvedParameters(Map<String, Object> resolvedParam) {
		// The incoming values are copied into this map rather than kept by reference. A null
		// argument leaves the map empty.
		resolvedParameters.clear();
		if (resolvedParam != null) {
			resolvedParameters.putAll(resolvedParam);
		}
	}
}
