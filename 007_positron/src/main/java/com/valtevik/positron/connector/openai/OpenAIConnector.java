/*
 * Turns the connector settings a user edits into a configured OpenAIService and prepares chat
 * requests for it. getParametersList declares each setting under a string id, and createAIService
 * and configureCompletionRequest read the resolved values back from getResolvedParameters under
 * those same ids. getAvailableModels takes its list from the model combo of a freshly built
 * parameter list. validateInputLength checks token limits using whatever model the request
 * carries.
 */
package com.valtevik.positron.connector.openai;

import com.valtevik.positron.api.connector.AIService;
import com.valtevik.positron.api.connector.ProxyProvider;
import com.valtevik.positron.api.connector.dto.CompletionRequest;
import com.valtevik.positron.api.connector.dto.Pair;
import com.valtevik.positron.api.connector.param.CheckBoxConnectorParam;
import com.valtevik.positron.api.connector.param.ComboConnectorParam;
import com.valtevik.positron.api.connector.param.ConnectorParamBase;
import com.valtevik.positron.api.connector.param.ConnectorParamType;
import com.valtevik.positron.api.connector.param.KeyValueTableConnectorParam;
import com.valtevik.positron.api.connector.param.PasswordTextFieldConnectorParam;
import com.valtevik.positron.api.connector.param.TextFieldConnectorParam;
import com.valtevik.positron.connector.api.BuiltInAIConnector;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.util.OpenAIModelUtil;
import com.valtevik.positron.utilities.AIProviderConstants;
import com.valtevik.positron.utilities.AIRequestUtil;
import com.valtevik.positron.utilities.TokensUtil;
import com.valtevik.positron.utilities.exceptions.InvalidMessageException;
import com.valtevik.positron.utilities.exceptions.ModelTokensLimitExcededException;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenAIConnector extends BuiltInAIConnector {
  
  /**
   * Logger for logging.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(OpenAIConnector.class.getName());
  /**
   * The OPEN AI connector ID.
   */
  public static final String OPEN_AI_CONNECTOR_ID = "open-ai-connector";
  /**
   * Translator for getting texts from resource bundles
   */
  private static final Translator TRANSLATOR = Translator.getInstance();
  
  /**
   * A new list is built on each call. The ids given here are the keys that createAIService,
   * configureCompletionRequest and getAvailableModels look up, so renaming an id means changing
   * those lookups too.
   */
  @Override
  public List<ConnectorParamBase> getParametersList() {
    List<ConnectorParamBase> params = new ArrayList<>();
    params.add(new TextFieldConnectorParam("base_URL_param", TRANSLATOR.getTranslation("Address") + ":", null)
        .setDefaultValue("https://api.openai.com/"));
    
    params.add(new PasswordTextFieldConnectorParam(
        "ai_key_param", 
        TRANSLATOR.getTranslation("API_Key") + ":", 
        null));
    
    params.add(new TextFieldConnectorParam(
        "organization_param", 
        TRANSLATOR.getTranslation("Organization_ID") + ":", 
        TRANSLATOR.getTranslation("Organization_explanation"))
        .setPlaceholderText(TRANSLATOR.getTranslation("OpenAI_Connector_Organization_Placeholder")));
    
    // The "<Default>" default is the sentinel that configureCompletionRequest treats as no model
    // chosen, so both strings must stay identical.
    params.add(new ComboConnectorParam(
        "model_param", 
        TRANSLATOR.getTranslation("Default_model") + ":", 
        TRANSLATOR.getTranslation("Default_model_explanation"),
        OpenAIModelUtil.getSupportedOptionsModels())
        .setDefaultValue("<Default>"));
    
    params.add(new CheckBoxConnectorParam(
        "enable_text_moderation_param", 
        TRANSLATOR.getTranslation("Enable_text_moderation"), 
        TRANSLATOR.getTranslation("Enable_text_moderation_explanation"), 
        Boolean.TRUE));
    
    params.add(new CheckBoxConnectorParam(
        "enable_speech_to_text_param", 
        TRANSLATOR.getTranslation("Enable_speech_to_text"), 
        TRANSLATOR.getTranslation("Enable_speech_to_text_explanation"), 
        Boolean.TRUE));
    
    params.add(new CheckBoxConnectorParam(
        "streaming_param", 
        TRANSLATOR.getTranslation("Switch_Streaming_Param_Name"), 
        TRANSLATOR.getTranslation("Switch_Streaming_Param_Description"), 
        Boolean.TRUE));

    // The resolved value of this table is cast to a list of string pairs in createAIService and
    // passed on as extra request headers.
    params.add(new KeyValueTableConnectorParam(
        "extra_headers_param", 
        TRANSLATOR.getTranslation("Extra_headers") + ":", 
        null));
    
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
  
  @Override
  public AIService createAIService(ProxyProvider proxyPreferencesProvider, 
      int aiSuggestionMaxTokensLimit) {
    Map<String, Object> resolvedParameters = getResolvedParameters();

    String address = (String) resolvedParameters.get("base_URL_param");
    if (address != null) {
      try {
        URIBuilder uriBuilder = new URIBuilder(address);
        String currentPath = uriBuilder.getPath();

        // Without an explicit path, point to the v1 API
        if (currentPath == null || currentPath.isEmpty() || "/".equals(currentPath)) {
          uriBuilder.setPath("/v1/");
          URI updatedUrl = uriBuilder.build();
          address = updatedUrl.toURL().toExternalForm();
        }
      } catch (URISyntaxException | MalformedURLException e) {
        LOGGER.error(e.getMessage(), e);
      }
    }
    // The checkbox values are read as plain objects. Below, anything that is not a Boolean,
    // including a missing value, switches the feature off, even though the parameters declare TRUE
    // as their default.
    Object enableTextModerationObj = resolvedParameters.get("enable_text_moderation_param");
    Object enableSpeechToTextObj = resolvedParameters.get("enable_speech_to_text_param");
    
    // The key, organization and header list are passed through unchecked, so any of them may be
    // null here.
    return new OpenAIService(getHttpClientExtraConfigProvider(), address,
        (String) resolvedParameters.get("ai_key_param"),
        (String) resolvedParameters.get("organization_param"),
        (List<Pair<String, String>>)resolvedParameters.get("extra_headers_param"),
        enableTextModerationObj instanceof Boolean ? (boolean) enableTextModerationObj : false,
            enableSpeechToTextObj instanceof Boolean ? (boolean) enableSpeechToTextObj : false);
  }
  
  @Override
  public String getEngineParam() {
    return "model_param";
  }
  
  @Override
  public Set<String> getAvailableModels() {
    // The TreeSet keeps the names in natural string order and silently drops duplicate names.
    final Set<String> models = new TreeSet<String>( (m1, m2) -> m1.compareTo(m2));
    List<ConnectorParamBase> parametersList = getParametersList();
    // Only the parameter that has the "model_param" id and is also a combo box contributes names.
    // If none matches, the returned set is empty.
    for (ConnectorParamBase aiConnectorParam : parametersList) {
      if ("model_param".equals(aiConnectorParam.getId())
          && aiConnectorParam.getType() == ConnectorParamType.COMBO_BOX) {
        ComboConnectorParam comboParam = (ComboConnectorParam) aiConnectorParam;
        List<String> values = comboParam.getValues();
        for (String val : values) {
          models.add(val);
        }
      }
    }
    return models;
  }
  
  @Override
  public CompletionRequest configureCompletionRequest(CompletionRequest request){
    // The base class configures the request first. The code below only fills the model when that
    // step left it null.
    request = super.configureCompletionRequest(request);
    Map<String, Object> resolvedParameters = getResolvedParameters();
    
    if(request.getModel() == null) {
      Object defaultEngineModel = resolvedParameters.get("model_param");
      // A usable default needs a non-empty string that is not the "<Default>" sentinel. An empty
      // string or "<Default>" falls back to DEFAULT_ENGINE.
      boolean hasDefaultModelName = defaultEngineModel instanceof String && !((String)defaultEngineModel).isEmpty() && !"<Default>".equals(defaultEngineModel);
      if(hasDefaultModelName) {
        request.setModel((String) defaultEngineModel);
      } else {
        request.setModel(AIProviderConstants.DEFAULT_ENGINE.getId());
      }
    }
    // This runs after the model has been settled, because the reasoning-model processing is keyed
    // on the final model name, including a fallback one.
    request = AIRequestUtil.processRequestTakingAccountOfReasoningModels(request, request.getModel());
    
    return request;
  }
  
  @Override
  public void validateInputLength(CompletionRequest request, int inputLimit, float RESPONSE_TOKEN_LIMIT)
      throws ModelTokensLimitExcededException, InvalidMessageException {
    // The limit check uses the request's own model, which configureCompletionRequest fills in when
    // the caller left it unset.
    TokensUtil.checkLimit(request.getMessages(), request.getModel(), inputLimit, RESPONSE_TOKEN_LIMIT);
  }

}
