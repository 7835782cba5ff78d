/*
 * Defines the Azure OpenAI connector. It declares the settings a user fills in, then turns their
 * resolved values into an MSOpenAIService. The endpoint and deployment settings are joined into
 * the service URL, which is checked with java.net.URL and rejected with a translated message. The
 * OAuth code flow helper given through setOAuthCodeFlowHelper changes the API key help text and is
 * passed to the service, so it must be set before getParametersList or createAIService for either
 * to use it. Completion requests have their model cleared and are then adjusted using the
 * deployment name.
 */
package com.valtevik.positron.connector.openai;

import com.valtevik.positron.api.connector.AIService;
import com.valtevik.positron.api.connector.ProxyProvider;
import com.valtevik.positron.api.connector.dto.CompletionRequest;
import com.valtevik.positron.api.connector.dto.Pair;
import com.valtevik.positron.api.connector.param.CheckBoxConnectorParam;
import com.valtevik.positron.api.connector.param.ConnectorParamBase;
import com.valtevik.positron.api.connector.param.KeyValueTableConnectorParam;
import com.valtevik.positron.api.connector.param.PasswordTextFieldConnectorParam;
import com.valtevik.positron.api.connector.param.TextFieldConnectorParam;
import com.valtevik.positron.connector.api.BuiltInAIConnector;
import com.valtevik.positron.connector.auth.OAuthCodeFlowEnabled;
import com.valtevik.positron.connector.auth.OAuthCodeFlowHelper;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.utilities.AIRequestUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MSOpenAIConnector extends BuiltInAIConnector implements OAuthCodeFlowEnabled {
  /**
   * Logger for logging.
   */
  private static final Logger LOGGER = LoggerFactory.
      getLogger(MSOpenAIConnector.class.getName());
  
  /**
   * OAuth code flow helper
   */
  private OAuthCodeFlowHelper oauthCodeFlowHelper;

  /**
   * The ID for the MS OpenAI connector.
   */
  public static final String MS_OPEN_AI_CONNECTOR_ID = "ms-azure-open-ai-connector";
  
  /**
   * The base example link for the MS OpenAI service.
   */
  private static final String MS_OPEN_AI_BASE_LINK = "https://docs-test-001.openai.azure.com/";
  
  /**
   * Pattern of the service URL, built from the endpoint and the deployment.
   */
  private static final String ENDPOINT = "{0}/openai/deployments/{1}/";
  
  @Override
  public String getConnectorId() {
    return MS_OPEN_AI_CONNECTOR_ID;
  }
  
  /**
   * The translator instance used for fetching translations.
   */
  private static final Translator TRANSLATOR = Translator.getInstance();
  
  @Override
  public List<ConnectorParamBase> getParametersList() {
    
    List<ConnectorParamBase> params = new ArrayList<>();
    // The same text, the translated "example" word plus the sample link, is used as both the field
    // description and its placeholder.
    String baseUrlExample = TRANSLATOR.getTranslation("Short_Example") + " " + MS_OPEN_AI_BASE_LINK;
    params.add(
        new TextFieldConnectorParam(
            "base_URL_param",
            TRANSLATOR.getTranslation("Endpoint") + ":",
            baseUrlExample)
        .setPlaceholderText(baseUrlExample));
    
    params.add(
        new TextFieldConnectorParam(
            "deployment_param",
            TRANSLATOR.getTranslation("Deployment") + ":",
            TRANSLATOR.getTranslation("Deployment_explanation")));
    
    StringBuilder apiKeyExtraInfo = new StringBuilder()
        .append(TRANSLATOR.getTranslation("MS_Azure_Connecion_Info_Toolip"))
        .append("\n\n");
    
    // The OAuth environment variable names are listed only when a helper was set, because the
    // service never tries the code flow without one.
    if(oauthCodeFlowHelper != null) {
      apiKeyExtraInfo
        .append(TRANSLATOR.getTranslation("MS_Azure_Authorization_Code_Flow_Environment_Variables"))
        .append("\n")
        .append("    - " + MSOpenAIService.AZURE_OAUTH_TENANT_ID_ENV + "\n")
        .append("    - " + MSOpenAIService.AZURE_OAUTH_CLIENT_ID_ENV + "\n")
        .append("    - " + MSOpenAIService.AZURE_OAUTH_REDIRECT_URI_ENV + "\n")
        .append(TRANSLATOR.getTranslation("MS_Azure_Authorization_Code_Flow_Info"))
        .append("\n")
        .append("\n");
    }
    
    // These variable names are listed as text only; the service reads none of them itself and
    // hands them to the Azure SDK environment credential, which it uses when no key is given and
    // the code flow is not configured.
    apiKeyExtraInfo
        .append(TRANSLATOR.getTranslation("MS_Azure_Connecion_Client_Secret"))
        .append("\n")
        .append("    - AZURE_CLIENT_ID\n")
        .append("    - AZURE_CLIENT_SECRET\n")
        .append("    - AZURE_TENANT_ID\n")
        .append("\n")
        .append(TRANSLATOR.getTranslation("MS_Azure_Connecion_Client_Certificate"))
        .append("\n")
        .append("    - AZURE_CLIENT_ID\n")
        .append("    - AZURE_CLIENT_CERTIFICATE_PATH\n")
        .append("    - AZURE_CLIENT_CERTIFICATE_PASSWORD\n")
        .append("    - AZURE_TENANT_ID")
        ;
    
    // A blank key makes MSOpenAIService send an "Authorization: Bearer" header instead of the
    // "api-key" header.
    params.add(
        new PasswordTextFieldConnectorParam(
            "ai_key_param",
            TRANSLATOR.getTranslation("API_Key") + ":",
            null
        )
        .setInfo(TRANSLATOR.getTranslation("MS_Azure_Connecion_Info_Toolip"))
        .setExtraInfo(apiKeyExtraInfo.toString())
    );
    
    // Streaming is switched on by default.
    params.add(
        new CheckBoxConnectorParam(
            "streaming_param", 
            TRANSLATOR.getTranslation("Switch_Streaming_Param_Name"),
            TRANSLATOR.getTranslation("Switch_Streaming_Param_Description"),
            true));
    
    // createAIService casts this parameter's resolved value to a list of string pairs, so the
    // table must resolve to that type.
    params.add(new KeyValueTableConnectorParam(
        "extra_headers_param",
        TRANSLATOR.getTranslation("Extra_headers") + ":",
        null));
    
    params.add(new TextFieldConnectorParam(
        "ms_azure_speech_region",
        TRANSLATOR.getTranslation("Speech_service_region") + ":",
        TRANSLATOR.getTranslation("Speech_service_region_description")));

    params.add(new PasswordTextFieldConnectorParam(
        "ms_azure_speech_subscription_key",
        TRANSLATOR.getTranslation("Speech_service_key") + ":",
        TRANSLATOR.getTranslation("Speech_service_key_description")));
    return params;
  }
  
  @Override
  public String getConnectorName() {
    return "MS Azure OpenAI";
  }

  @Override
  public void setOAuthCodeFlowHelper(OAuthCodeFlowHelper oauthCodeFlowHelper) {
    this.oauthCodeFlowHelper = oauthCodeFlowHelper;
  }

  /**
   * The URL is computed before anything is built, so a bad endpoint fails here with
   * IllegalArgumentException. Empty speech region or key values are dropped by the service
   * constructor, which then reads SPEECH_REGION and SPEECH_KEY from the environment or system
   * properties.
   */
  @Override
  public AIService createAIService(ProxyProvider proxyProvider, int timeout) {
    AIService service = null;
    Map<String, Object> resolvedParameters = getResolvedParameters();
    String endpoint = computeServiceURLAdress();
    String apiKey = (String) resolvedParameters.get(
        "ai_key_param");
    String speechToTextRegion = (String) resolvedParameters.get(
        "ms_azure_speech_region");
    String speechToTextKey = (String) resolvedParameters.get(
        "ms_azure_speech_subscription_key");
    MSOpenAIService msOpenAIService = new MSOpenAIService
        (getHttpClientExtraConfigProvider(), endpoint, apiKey,
        (List<Pair<String, String>>) resolvedParameters.get(
            "extra_headers_param"),
        speechToTextRegion, speechToTextKey, oauthCodeFlowHelper);
    
    
    service = msOpenAIService;
    return service;
  }
  
  
  /**
   * Computes the service URL address based on user parameters.
   * 
   * @return The computed service URL.
   * @throws IllegalArgumentException if the address is invalid or missing.
   */
  String computeServiceURLAdress() {
    Map<String, Object> resolvedParameters = getResolvedParameters();
    String endpoint = (String) resolvedParameters.get("base_URL_param");
    try {
      // The URL object is built only to validate the text and is then discarded.
      new URL(endpoint);
    } catch (MalformedURLException e) {
      if(LOGGER.isDebugEnabled()) {
        LOGGER.debug(e.getMessage(), e);
      }
      // A null or blank endpoint gives the "address missing" message; any other text gives the
      // "invalid address" message with the endpoint inserted.
      String errorMessage = Optional.ofNullable(endpoint)
          .filter(t -> !t.isBlank())
          .map(t -> java.text.MessageFormat.format(TRANSLATOR.getTranslation("Invalid_ai_service_address"), t))
          .orElseGet(() -> TRANSLATOR.getTranslation("Ai_service_address_missing"));
      throw new IllegalArgumentException(errorMessage);
    }

    if(endpoint.endsWith("\\") || endpoint.endsWith("/")) {
      endpoint = endpoint.substring(0, endpoint.length() -1);
    }
    // The deployment is not validated; the value is inserted into the pattern as it is.
    String deployment = getDeploymentFromParams();
    return java.text.MessageFormat.format(ENDPOINT, endpoint, deployment);
  }
  
  /**
   * Retrieves the deployment parameter from the configured resolved parameters.
   * 
   * @return The deployment model parameter.
   */
  private String getDeploymentFromParams() {
    Map<String, Object> resolvedParameters = getResolvedParameters();
    return (String) resolvedParameters.get("deployment_param");
  }
  
  @Override
  public String getEngineParam() {
    // The deployment setting serves as the engine parameter, since Azure selects the model through
    // the deployment.
    return "deployment_param";
  }
  
  @Override
  public CompletionRequest configureCompletionRequest(CompletionRequest request) {
    // The base configuration runs first so that clearing the model afterwards is not overwritten.
    request = super.configureCompletionRequest(request);
    request.setModel(null);
    // The deployment name stands in for the model name when the request is checked for
    // reasoning-model handling.
    request = AIRequestUtil.processRequestTakingAccountOfReasoningModels(request, getDeploymentFromParams());
    return request;
  }

  @Override
  public Set<String> getAvailableModels() {
    HashSet<String> models = new HashSet<>();
    // The set holds at most one entry, the deployment name as a string, and is empty when no
    // deployment is configured.
    Optional.ofNullable(getResolvedParameters().get("deployment_param"))
    .ifPresent(t -> models.add(String.valueOf(t)));
    return models;
  }
}
