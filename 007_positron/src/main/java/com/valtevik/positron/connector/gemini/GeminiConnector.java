/*
 * Turns three user settings (address, API key and model) into a Gemini service and into the model
 * of each outgoing completion request. getParametersList declares the settings under ids that
 * createAIService, configureCompletionRequest, getEngineParam and getAvailableModels later read
 * back from getResolvedParameters, so those ids must stay in sync. createAIService fills in a
 * default API path when the address has none, then hands the address, key and timeout to
 * GeminiService.
 */
package com.valtevik.positron.connector.gemini;

import com.valtevik.positron.api.connector.AIService;
import com.valtevik.positron.api.connector.ProxyProvider;
import com.valtevik.positron.api.connector.dto.CompletionRequest;
import com.valtevik.positron.api.connector.param.ConnectorParamBase;
import com.valtevik.positron.api.connector.param.PasswordTextFieldConnectorParam;
import com.valtevik.positron.api.connector.param.TextFieldConnectorParam;
import com.valtevik.positron.connector.api.BuiltInAIConnector;
import com.valtevik.positron.core.plugin.Translator;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connector implementation for Google Gemini.
 * <p>
 * It supports configuration of the API Base URL, the API Key, and the model name.
 */
public class GeminiConnector extends BuiltInAIConnector {

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(GeminiConnector.class.getName());

  /**
   * Gemini connector ID.
   */
  public static final String GEMINI_CONNECTOR_ID = "google-gemini-ai-connector";

  /**
   * The translator.
   */
  private static final Translator TRANSLATOR = Translator.getInstance();

  /**
   * Parameters are added in display order: address, key, model; each id string is the lookup key
   * used later in this class.
   */
  public List<ConnectorParamBase> getParametersList() {
    List<ConnectorParamBase> params = new ArrayList<>();

    // Default URL for Google Gemini
    TextFieldConnectorParam baseURL = new TextFieldConnectorParam(
        "base_URL_param", TRANSLATOR.getTranslation("Address") + ":", null);
    params.add(baseURL.setDefaultValue("https://generativelanguage.googleapis.com/"));

    // The API Key
    PasswordTextFieldConnectorParam apiKey = new PasswordTextFieldConnectorParam(
        "ai_key_param", TRANSLATOR.getTranslation("API_Key") + ":", null);
    params.add(apiKey);

    // The model name
    TextFieldConnectorParam model =
        new TextFieldConnectorParam("model_param",
            TRANSLATOR.getTranslation("Model") + ":", null);
    params.add(model);

    return params;
  }

  @Override
  public String getConnectorId() {
    return GEMINI_CONNECTOR_ID;
  }

  public String getConnectorName() {
    return "Google Gemini";
  }

  @Override
  public AIService createAIService(ProxyProvider proxyProvider, int timeout) {
    Map<String, Object> resolvedParameters = getResolvedParameters();

    String baseUrl = (String) resolvedParameters.get("base_URL_param");
    if (baseUrl != null) {
      try {
        URIBuilder uriBuilder = new URIBuilder(baseUrl);
        String currentPath = uriBuilder.getPath();
        // An address that already has a path, such as "/v1/", is kept as entered. The inserted
        // path ends in a slash so the relative endpoint "openai/chat/completions" resolves beneath
        // it.
        if (currentPath == null || currentPath.isEmpty() || "/".equals(currentPath)) {
          uriBuilder.setPath("/v1beta/");
          baseUrl = uriBuilder.build().toURL().toExternalForm();
        }
      } catch (URISyntaxException | MalformedURLException e) {
        // On a parse failure the error is only logged, and the address as entered is still passed
        // to the service.
        LOGGER.error(e.getMessage(), e);
      }
    }

    return new GeminiService(getHttpClientExtraConfigProvider(),
        baseUrl,
        (String) resolvedParameters.get("ai_key_param"),
        timeout);
  }

  @Override
  public CompletionRequest configureCompletionRequest(CompletionRequest request) {
    request = super.configureCompletionRequest(request);
    Map<String, Object> resolvedParameters = getResolvedParameters();

    // Set the model
    String modelAsString = "";
    // A missing or non-String model leaves modelAsString empty, which overwrites any model set by
    // the superclass call.
    Object model = resolvedParameters.get("model_param");
    if (model instanceof String) {
      modelAsString = (String) model;
    }
    request.setModel(modelAsString);

    return request;
  }

  @Override
  public String getEngineParam() {
    return "model_param";
  }

  public String getDisclaimer() {
    return Translator.getInstance().getTranslation("Google_Gemini_Disclaimer");
  }

  @Override
  public Set<String> getAvailableModels() {
    Set<String> models = new HashSet<>();
    // The set holds at most one entry, the configured model converted with String.valueOf, and is
    // empty when no model is resolved.
    Optional.ofNullable(getResolvedParameters().get("model_param"))
    .ifPresent(t -> models.add(String.valueOf(t)));
    return models;
  }
}
