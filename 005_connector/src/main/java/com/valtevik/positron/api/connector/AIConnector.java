package com.valtevik.positron.api.connector;

import com.valtevik.positron.api.connector.dto.CompletionRequest;
import com.valtevik.positron.api.connector.param.AIParamsProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * Super class of the connector.
 * <p>
 * Represents an integration point that Positron uses to communicate with a Large Language Model (LLM) provider.
 * </p>
 */
public abstract class AIConnector implements AIParamsProvider {
  
  /**
   * Holds the resolved parameters and their values.
   */
  private final Map<String, Object> resolvedParameters = new HashMap<>();

  @Override
  public final Map<String, Object> getResolvedParameters() {
    // Returns the live internal map, so changes made by callers affect this connector directly.
    return resolvedParameters;
  }
  
  @Override
  public final void setResolvedParameters(Map<String, Object> resolvedParam) {
    // Replaces the parameters rather than merging them. Old values are always cleared first, so a
    // null argument leaves the map empty.
    resolvedParameters.clear();
    
    if (resolvedParam != null) {
      resolvedParameters.putAll(resolvedParam);
    }
  }
  
  /**
   * Gets the Id of the connector.
   * 
   * @return Connector's identifier.
   */
  public abstract String getConnectorId();
  
  
  /**
   * Gets the name of the connector.
   * 
   * @return A pretty print name.
   */
  public abstract String getConnectorName();
  
  
  /**
   * Get the disclaimer from the connector.
   *        
   * @return The disclaimer from the connector, or <code>null</code> by default.
   */
  public String getDisclaimer() {
    // Null means the connector has no disclaimer to show.
    return null;
  }
  
  
  
  /**
   * Gives the connector a chance to adjust a completion request.
   * 
   * @param request The request to configure.
   * @return The configured request. By default, the given request unchanged.
   */
  public CompletionRequest configureCompletionRequest(final CompletionRequest request) {
      // Non-final, so subclasses can change the request; by default it passes through untouched.
      return request;
  }
  
  
  /**
   * Creates the {@link AIService} used to communicate with the LLM provider.
   * 
   * @param proxyProvider       Proxy configuration provider to be used by the service implementation.
   * @param readTimeoutSeconds  Read timeout for the connection in seconds.
   * 
   * @return  An instance of {@link AIService}.
   * 
   * @see AIParamsProvider
   */
  public abstract AIService createAIService(final ProxyProvider proxyProvider, final int readTimeoutSeconds);
}
