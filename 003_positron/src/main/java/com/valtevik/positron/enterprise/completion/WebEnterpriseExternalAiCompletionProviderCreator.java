package com.valtevik.positron.enterprise.completion;

import com.valtevik.positron.api.connector.AIConnector;
import com.valtevik.positron.api.connector.param.ConnectorParamBase;
import com.valtevik.positron.connector.AIConnectorsManager;
import com.valtevik.positron.connector.param.ConnectorParamUtil;
import com.valtevik.positron.plugin.functions.WebFunctionSignaturesRepository;
import com.valtevik.positron.utilities.functions.IFunctionSignaturesRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import ro.sync.ecss.extensions.api.webapp.access.WebappPluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyDetailsProvider;

/**
 * Factory that creates the external AI completion provider.
 */
public class WebEnterpriseExternalAiCompletionProviderCreator {

  /**
   * The document type function signatures repository.
   */
  private static IFunctionSignaturesRepository functionDefitionsRepository = new WebFunctionSignaturesRepository();
  
  /**
   * Creates a completion details provider for the currently selected AI service.
   * 
   * @param currentWebAuthorUser Current user.
   * @param sessionID The session ID.
   * 
   * @return The completion details provider.
   */
  public static WebEnterpriseExternalAICompletionDetailsProvider newWebEnterpriseExternalAiCompletionDetailsProvider(String currentWebAuthorUser, String sessionID) {
    final AIConnectorsManager connectorsManager = AIConnectorsManager.getInstance();
    
    final WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
    
    // When no connector was ever selected, the first registered connector is the default, so this
    // line requires at least one connector to be registered.
    final String currentAIServiceId = optionsStorage.getOption(
        "web.ai.positron.selected.connector", connectorsManager.getConnectors().get(0).getConnectorId());
    
    Map<String, Object> resolvedParameter = new HashMap<>();
    final List<AIConnector> connectors = connectorsManager.getConnectors();
    // A stored ID that matches no registered connector ends in the UnsupportedOperationException
    // below.
    final Optional<AIConnector> findFirst = connectors
        .stream()
        .filter(t -> t.getConnectorId().equals(currentAIServiceId))
        .findFirst();
    
    if(findFirst.isPresent()) {
      // We have found the current AI service, use it
      final AIConnector aiConnector = findFirst.get();
      final String connectorId = aiConnector.getConnectorId();
      final List<ConnectorParamBase> parametersList = aiConnector.getParametersList();
      // Each parameter is read from storage under a key built from the connector ID and parameter
      // ID. If the option is unset, the parameter's default is used as a String. Results are keyed
      // by parameter ID alone.
      for (ConnectorParamBase aiConnectorParam : parametersList) {
        final String paramId = aiConnectorParam.getId();
        final String key = EnterpriseAiServiceOptionUtil.getAiServiceOptionKey(connectorId, paramId);
        final Object value = EnterpriseAiServiceOptionUtil.getResolvedParameterValue(paramId, optionsStorage.getOption(key, extractDefaultValue(aiConnectorParam)));
        resolvedParameter.put(aiConnectorParam.getId(), value);
      }
      // The resolved values are set on the connector before the provider is built around it.
      aiConnector.setResolvedParameters(resolvedParameter);
      
      // USE PROXY SETTINGS FROM THE WORKSPACE
      final ProxyDetailsProvider proxyProvider = 
          Optional.ofNullable(PluginWorkspaceProvider.getPluginWorkspace())
          .filter(WebappPluginWorkspace.class::isInstance).map(WebappPluginWorkspace.class::cast)
          .map(StandalonePluginWorkspace::getProxyDetailsProvider)
          .orElse(null);
      
      // The proxy provider is null unless the workspace is a WebappPluginWorkspace, so the details
      // provider must cope with a null proxy.
      WebEnterpriseExternalAICompletionDetailsProvider completionDetailsProvider = 
            new WebEnterpriseExternalAICompletionDetailsProvider(aiConnector, proxyProvider, currentWebAuthorUser, sessionID);
      completionDetailsProvider.setFunctionSignaturesRepository(functionDefitionsRepository);
      
      return completionDetailsProvider;
    } else {
      // We couldn't find the previously selected AI service
      // Error
      throw new UnsupportedOperationException(String.format("Unable to find AI service: %s.", currentAIServiceId));
    }
  }
  
  /**
   * Utility method to extract the String value of the default value.
   *
   * @param aiConnectorParam The AI connector parameter.
   *
   * @return The default value as String.
   */
  private static String extractDefaultValue(ConnectorParamBase aiConnectorParam) {
    // Try to get the default value and convert to String directly.
    String defaultValue = null;
    // A null default stays null, so the option lookup gets a null fallback. Any other value
    // becomes its String form, for example Integer 30 becomes "30".
    final Object rawDefaultValue = ConnectorParamUtil.getParamDefaultValueAsString(aiConnectorParam);
    if (rawDefaultValue != null) {
      defaultValue = String.valueOf(rawDefaultValue);
    }
    
    return defaultValue;
  }
}
