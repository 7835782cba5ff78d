/*
 * Describes an Azure OpenAI connector: it declares the form fields a user fills in, then turns
 * their resolved values into an MSOpenAIService. The parameter keys declared in getParametersList
 * are the same keys createAIService reads back from getResolvedParameters, so renaming one means
 * renaming the other. Before the service is built, the endpoint is rewritten to carry the
 * deployment path.
 */
package com.valtevik.positron.connector.openai;

import com.valtevik.positron.connector.api.AIConnector;
import com.valtevik.positron.connector.api.AIConnectorParam;
import com.valtevik.positron.connector.api.AIConnectorParamType;
import com.valtevik.positron.connector.api.AIService;
import com.valtevik.positron.connector.api.HttpClientExtraConfigProvider;
import com.valtevik.positron.core.plugin.Translator;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MS OpenAI connector impl
 */
public class MSOpenAIConnector extends AIConnector {
  /**
   * Logger for logging.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(MSOpenAIConnector.class.getName());
  /**
   * MS azure openAI id
   */
  private static final String MS_OPEN_AI_CONNECTOR_ID = "ms-azure-open-ai-connector";
  /**
   * MS Base Url Link
   */
  private static final String MS_OPEN_AI_BASE_LINK = "https://my-resource.openai.azure.example/";

  @Override
  public String getConnectorId() {
    return MS_OPEN_AI_CONNECTOR_ID;
  }

  private static final Translator TRANSLATOR = Translator.getInstance();

  @Override
  public List<AIConnectorParam> getParametersList() {
    // A new list is built on every call, so each label and tooltip is looked up through the
    // translator again.
    List<AIConnectorParam> params = new ArrayList<>();

    // Base URL param
    String baseUrlExample = TRANSLATOR.getTranslation("Short_Example") + " " + MS_OPEN_AI_BASE_LINK;
    params.add(new AIConnectorParam(AIConnectorParamType.TEXT_FIELD, "base_URL_param").setLabel(TRANSLATOR.getTranslation("Endpoint") + ":")
        .setPlaceholderText(baseUrlExample).setTooltip(baseUrlExample));

    // API Key
    params.add(new AIConnectorParam(AIConnectorParamType.PASSWORD_TEXT_FIELD, "ai_key_param")
        .setLabel(TRANSLATOR.getTranslation("Key") + ":"));

    params.add(new AIConnectorParam(AIConnectorParamType.TEXT_FIELD, "deployment_param").setLabel(TRANSLATOR.getTranslation("Deployment") + ":")
        .setTooltip(TRANSLATOR.getTranslation("Deployment_explanation")));
    
    // Its value is read back as a List and handed to the service unchanged.
    params.add(new AIConnectorParam(AIConnectorParamType.KEY_VALUE_TABLE,
        "extra_headers_param").setLabel(TRANSLATOR.getTranslation("Extra_headers") + ":"));
        
    return params;
  }

  @Override
  public String getConnectorName() {
    return "MS Azure OpenAI";
  }

  @Override
  public AIService createAIService(HttpClientExtraConfigProvider httpClientExtraConfigProvider) {
    Map<String, Object> resolvedParameters = getResolvedParameters();
    String baseUrl = (String) resolvedParameters.get("base_URL_param");
    String deployment = (String) resolvedParameters.get("deployment_param");
    if (baseUrl != null) {

      try {
        URIBuilder uriBuilder = new URIBuilder(baseUrl);
      
          if(deployment != null && !deployment.isBlank()) {
            // setPath replaces any path already in the endpoint. For example, deployment "gpt4" on
            // an endpoint whose path is /x gives the path /openai/deployments/gpt4/. A null or
            // blank deployment leaves the path as typed.
            uriBuilder.setPath("/openai/deployments/" + deployment + "/");
          }
        baseUrl = uriBuilder.build().toURL().toExternalForm();
        
      } catch (URISyntaxException | MalformedURLException | IllegalArgumentException e) {
        // If parsing fails, the error is only logged and baseUrl keeps the raw text entered, so a
        // service is still created.
        LOGGER.error(e.getMessage(), e);
      }
    }
    // A null endpoint is passed on as null, and the key and headers are cast without any type
    // checks.
    return new MSOpenAIService(httpClientExtraConfigProvider, baseUrl, (String) resolvedParameters.get("ai_key_param"), (List) resolvedParameters.get("extra_headers_param"));
  }
}
