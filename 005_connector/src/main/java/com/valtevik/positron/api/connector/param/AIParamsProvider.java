package com.valtevik.positron.api.connector.param;

import java.util.List;
import java.util.Map;

/**
 * Interface that provides the additional connector parameters.
 *
 */
public interface AIParamsProvider {
  /**
   * @return The list with the additional connector parameters.
   */
  List<ConnectorParamBase> getParametersList();
  /**
   * This method is called each time the connector parameters will be updated.
   * 
   * @param resolvedParameters The list of the given parameters with its values.
   */
  void setResolvedParameters(Map<String, Object> resolvedParameters);
  /**
   * @return the resolved connector parameters.
   */
  Map<String, Object> getResolvedParameters();
}
