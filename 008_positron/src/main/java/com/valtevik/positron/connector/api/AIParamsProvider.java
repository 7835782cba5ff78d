package com.valtevik.positron.connector.api;

import java.util.List;
import java.util.Map;

/**
 * Supplies the parameter definitions and holds the resolved values in a map keyed by string.
 */
public interface AIParamsProvider {

  /**
   * @return The list of the parameters.
   */
  List<AIConnectorParam> getParametersList();
    
  /**
   * Sets the resolved parameters.
   * 
   * @param resolvedParams The resolved parameters.
   */
  void setResolvedParameters(Map<String, Object> resolvedParams);
  
  /**
   * @return The resolved parameters.
   */
  Map<String, Object> getResolvedParameters();
}
