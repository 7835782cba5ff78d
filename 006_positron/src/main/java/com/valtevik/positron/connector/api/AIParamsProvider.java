package com.valtevik.positron.connector.api;

import java.util.List;
import java.util.Map;

/**
 * Declares a connector's parameters and holds the values resolved for them, keyed by parameter id.
 */
public interface AIParamsProvider {

	public List<AIConnectorParam> getParametersList();

	public void setResolvedParameters(Map<String, Object> resolvedParameters);

	public Map<String, Object> getResolvedParameters();

}
