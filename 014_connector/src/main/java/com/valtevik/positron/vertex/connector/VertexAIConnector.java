/*
 * Defines the Vertex AI connector: it declares four user-editable parameters (project ID,
 * location, model and credential JSON) and turns their resolved values into a VertexAIService. The
 * parameter ID constants are the keys shared between getParametersList and the map returned by
 * getResolvedParameters. createAIService reads that map once and wraps it in a config supplier
 * whose getters read from it. configureCompletionRequest supplies the model for requests that lack
 * one.
 */
package com.valtevik.positron.vertex.connector;

import com.valtevik.positron.api.connector.AIConnector;
import com.valtevik.positron.api.connector.AIService;
import com.valtevik.positron.api.connector.ProxyProvider;
import com.valtevik.positron.api.connector.dto.CompletionRequest;
import com.valtevik.positron.api.connector.param.ConnectorParamBase;
import com.valtevik.positron.api.connector.param.PasswordTextFieldConnectorParam;
import com.valtevik.positron.api.connector.param.TextFieldConnectorParam;
import com.valtevik.positron.vertex.connector.config.VertexAiServiceConfigSupplier;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VertexAIConnector extends AIConnector{

  /**
   * The AI connector ID.
   */
  public static final String AI_CONNECTOR_ID = "vertex-ai-service";
  
  /**
   * Parameter for Google Cloud Project ID.
   */
  public static final String PROJECT_ID_PARAM_ID = "project_id_param";
  
  /**
   * Parameter for Google Cloud Location.
   */
  public static final String LOCATION_PARAM_ID = "location_param";
  
  /**
   * Parameter for Vertex AI Model
   */
  public static final String MODEL_PARAM_ID = "model_param";
  
  /**
   * Parameter for the content of the CREDENTIALS JSON file.
   */
  public static final String CREDENTIALS_PARAM_ID = "credentials_param";
  
  /**
   * Builds a new list on each call. Each parameter's ID is the same constant later used as the
   * lookup key in the resolved parameter map, so renaming an ID breaks both createAIService and
   * configureCompletionRequest.
   */
  @Override
  public List<ConnectorParamBase> getParametersList() {
    List<ConnectorParamBase> params = new ArrayList<>();

    // --- Vertex AI Service Parameters ---
    TextFieldConnectorParam projectId = new TextFieldConnectorParam(PROJECT_ID_PARAM_ID, "Project ID:", "The ID of your Google Cloud project");
    params.add(projectId);

    TextFieldConnectorParam location = new TextFieldConnectorParam(LOCATION_PARAM_ID, "Location:", "The location of your Google Cloud project");
    params.add(location);
    
    TextFieldConnectorParam model = new TextFieldConnectorParam(MODEL_PARAM_ID, "Model:", null);
    model.setDefaultValue("google/gemini-3-flash-preview");
    params.add(model);

    PasswordTextFieldConnectorParam credentials = new PasswordTextFieldConnectorParam(CREDENTIALS_PARAM_ID, "Credential:", "The content of the credential JSON file provide by Google. Supports Service Account key.");
    // setInfo returns an object that accepts setExtraInfo, so both texts are set on the same
    // credentials parameter.
    credentials.setInfo("If left empty, the application will use Google Cloud's Application Default Credentials.")
         .setExtraInfo("The content of the Google credential JSON file.\nSupports Service Account key.\n\n"
             + "If left empty, the application will use Google Cloud's Application Default Credentials, and searches for credentials in the following locations:\n\u2022 GOOGLE_APPLICATION_CREDENTIALS environment variable\n\u2022 The attached service account");
    params.add(credentials);

    return params;
  }

  @Override
  public String getConnectorId() {
    return AI_CONNECTOR_ID;
  }

  @Override
  public String getConnectorName() {
    return "Vertex AI Service";
  }

  @Override
  public AIService createAIService(ProxyProvider proxyProvider, int timeout) {
    // The map is fetched only once here, and every supplier getter below reads from this same map
    // rather than calling getResolvedParameters again.
    Map<String, Object> resolvedParameters = getResolvedParameters();
    return new VertexAIService(new VertexAiServiceConfigSupplier() {

      @Override
      public String getProjectId() {
        // String.valueOf turns a missing entry into the text "null", so an absent project ID still
        // yields a non-null string that ends up in the request path.
        return String.valueOf(resolvedParameters.get(PROJECT_ID_PARAM_ID));
      }

      @Override
      public String getLocation() {
        return String.valueOf(resolvedParameters.get(LOCATION_PARAM_ID));
      }

      @Override
      public String getModel() {
        return String.valueOf(resolvedParameters.get(MODEL_PARAM_ID));
      }

      @Override
      public String getCredentialConfigContent() {
        // Unlike the other getters, this returns a real null when no credential is present, so the
        // token provider can tell an absent credential apart from the text "null".
        Object credentialConfig = resolvedParameters.get(CREDENTIALS_PARAM_ID);
        return credentialConfig != null ? String.valueOf(credentialConfig) : null;
      }
    }, proxyProvider, timeout);
  }
  
  @Override
  public CompletionRequest configureCompletionRequest(CompletionRequest request) {
    // The superclass runs first, so any model it sets takes precedence over the fallback below.
    request = super.configureCompletionRequest(request);
    
    Map<String, Object> resolvedParameters = getResolvedParameters();
    
    // Model
    if (request.getModel() == null) {
      Object model = resolvedParameters.get(MODEL_PARAM_ID);
      // If the parameter is null or an empty string, the request model is left as null; for
      // example, a stored value of "" changes nothing.
      if (model != null && !String.valueOf(model).isEmpty()) {
        request.setModel(String.valueOf(model));
      }
    }
    
    return request;
  }
  
  @Override
  public String getDisclaimer() {
    return "Don't rely on the Services for medical, legal, financial, or other professional advice. "
        + "Any content regarding those topics is provided for informational purposes only and is not a substitute for advice from a qualified professional. "
        + "Content does not constitute medical treatment or diagnosis.";
  }

}
