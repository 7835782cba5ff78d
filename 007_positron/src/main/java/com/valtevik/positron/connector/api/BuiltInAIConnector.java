package com.valtevik.positron.connector.api;

import com.valtevik.positron.api.connector.AIConnector;
import com.valtevik.positron.api.connector.dto.CompletionRequest;
import com.valtevik.positron.utilities.exceptions.InvalidMessageException;
import com.valtevik.positron.utilities.exceptions.ModelTokensLimitExcededException;

import java.util.Set;

/**
 * Base of the connectors that ship with the core. They expose the parameter that chooses the model,
 * the models they know, and use the HTTP configuration (proxy, SSL) of the application.
 */
public abstract class BuiltInAIConnector extends AIConnector {
  
  /**
   * Provides additional HTTP client configuration (proxy, SSL) from the application.
   */
  private HttpClientExtraConfigProvider httpClientExtraConfigProvider;
  
  /**
   * @return The ID of the parameter that holds the model (engine).
   */
  public abstract String getEngineParam();
  
  /**
   * @return The models this connector offers.
   */
  public abstract Set<String> getAvailableModels();
  
  /**
   * Turns streaming off when the connector's "streaming_param" check box is cleared.
   */
  @Override
  public CompletionRequest configureCompletionRequest(CompletionRequest request) {
    if (Boolean.FALSE.equals(getResolvedParameters().get("streaming_param"))) {
      request.setStream(false);
    }
    return request;
  }
  
  /**
   * Checks that the request fits the input limit of the model. Nothing is checked by default.
   * 
   * @param request            The completion request.
   * @param inputLimit         The input tokens limit.
   * @param responseTokenLimit The part of the limit kept for the response.
   * 
   * @throws ModelTokensLimitExcededException The request is too long.
   * @throws InvalidMessageException          A message cannot be measured.
   */
  public void validateInputLength(CompletionRequest request, int inputLimit, float responseTokenLimit)
      throws ModelTokensLimitExcededException, InvalidMessageException {
    // Nothing by default.
  }
  
  /**
   * @return Provider of additional HTTP client configuration, may be null.
   */
  public HttpClientExtraConfigProvider getHttpClientExtraConfigProvider() {
    return httpClientExtraConfigProvider;
  }
  
  /**
   * @param httpClientExtraConfigProvider Provider of additional HTTP client configuration.
   */
  public void setHttpClientExtraConfigProvider(HttpClientExtraConfigProvider httpClientExtraConfigProvider) {
    this.httpClientExtraConfigProvider = httpClientExtraConfigProvider;
  }
}
