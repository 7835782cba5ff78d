package com.valtevik.positron.plugin.completion;

import com.valtevik.positron.api.connector.AIConnector;
import com.valtevik.positron.connector.AIConnectorsManager;
import com.valtevik.positron.core.AICompletionDetailsProvider;
import com.valtevik.positron.core.ExternalAICompletionDetailsProvider;
import com.valtevik.positron.core.PositronAICompletionDetailsProvider;
import com.valtevik.positron.core.auth.requests.AuthenticationInfoManager;
import com.valtevik.positron.core.interactions.CreditsUsageNotifier;
import com.valtevik.positron.core.responses.ResponseFormatsRepository;
import com.valtevik.positron.core.service.config.UserAgentInfo;
import com.valtevik.positron.core.tools.ToolsExecutionHandler;
import com.valtevik.positron.plugin.PositronPlugin;
import com.valtevik.positron.plugin.util.DirectConnectionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import ro.sync.exml.plugin.PluginDescriptor;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionChangedEvent;
import ro.sync.exml.workspace.api.options.WSOptionListener;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyDetailsProvider;

/**
 * Configures the current AI completion provider.
 */
public class AICompletionProvidersManager {
  /**
   * AI completion provider for the Positron plugin.
   */
  private PositronAICompletionDetailsProvider positronCompletionProvider;
  
  /**
   * AI completion provider for the AI Connectors.
   */
  private ExternalAICompletionDetailsProvider externalAiCompletionDetailsProvider;
  
  /**
   * Manager instance for AI connectors
   */
  private AIConnectorsManager connectorsManager;
  
  /**
   * Option listeners for the AI connector params
   */
  private List<WSOptionListener> connectorParamsChangedListeners = new ArrayList<WSOptionListener>();
  
  /**
   * Creates the Positron and the AI connector completion providers.
   * 
   * @param authenticationInfoManager The authentication info manager.
   * @param proxyDetailsProvider The proxy details provider.
   * @param notifier The credits usage notifier.
   * @param toolsExecutor The tools execution handler.
   */
  public AICompletionProvidersManager(
      AuthenticationInfoManager authenticationInfoManager,
      ProxyDetailsProvider proxyDetailsProvider, 
      CreditsUsageNotifier notifier,
      ToolsExecutionHandler toolsExecutor) {
    
    connectorsManager = AIConnectorsManager.getInstance();
    WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
    PluginDescriptor pluginDescriptor = null;
    // The plugin instance can be null, so the user agent falls back to a fixed name and an empty
    // version.
    if(PositronPlugin.getInstance() != null) {
      pluginDescriptor = PositronPlugin.getInstance().getDescriptor();
    }
    
    UserAgentInfo userAgentDescriptor = new UserAgentInfo(
        pluginDescriptor != null ? pluginDescriptor.getName() : "Oxygen AI Positron Assistant",
        pluginDescriptor != null ? pluginDescriptor.getVersion() : "",
        PluginWorkspaceProvider.getPluginWorkspace().getApplicationName(), 
        PluginWorkspaceProvider.getPluginWorkspace().getVersion());
    
    // One repository instance is shared by both providers.
    ResponseFormatsRepository responseFormatsRepository = new ResponseFormatsRepository();
    
    // Initialize Positron provider
    positronCompletionProvider = new PositronAICompletionDetailsProvider(
        authenticationInfoManager, 
        authenticationInfoManager, 
        proxyDetailsProvider,
        userAgentDescriptor, 
        notifier);
    // Both providers get the same tools handler, and its executor also serves as their function
    // signatures repository.
    positronCompletionProvider.setToolsExecutionHandler(toolsExecutor);
    positronCompletionProvider.setFunctionSignaturesRepository(toolsExecutor.getToolsExecutor());
    positronCompletionProvider.setResponseFormatsRepository(responseFormatsRepository);
    
    // Initialize connector provider, with the current connector
    AIConnector currentConnector = getCurrentConnector();
    // Parameters are resolved and attached before the external provider is built, so it starts
    // with the stored option values.
    Map<String, Object> resolvedParametersForConnector = getResolvedParametersForConnector(getCurrentConnector());
    currentConnector.setResolvedParameters(resolvedParametersForConnector);
    externalAiCompletionDetailsProvider = new ExternalAICompletionDetailsProvider(
        currentConnector, proxyDetailsProvider);
    externalAiCompletionDetailsProvider.setToolsExecutionHandler(toolsExecutor);
    externalAiCompletionDetailsProvider.setFunctionSignaturesRepository(toolsExecutor.getToolsExecutor());
    externalAiCompletionDetailsProvider.setResponseFormatsRepository(responseFormatsRepository);

    // Keep track of the current connector
    optionsStorage.addOptionListener(new WSOptionListener("oxygen.positron.plugin.direct.connector") {
      @Override
      public void optionValueChanged(WSOptionChangedEvent arg0) {
        // The new connector gets freshly resolved parameters before the external provider is told
        // about the change.
        connectorHasChanged();
        // Update the added listeners for connector params
        updateConnectorParamsListeners();
      }
    });
    
    // Attach the newly resolved parameters to a connector
    connectorsManager.getConnectors().forEach(connector -> {
      Map<String, Object> resolvedParams = getResolvedParametersForConnector(connector);
      connector.setResolvedParameters(resolvedParams);
    });
    
    updateConnectorParamsListeners();
  }
  
  /**
   * Processes a connector change.
   */
  private void connectorHasChanged() {
    AIConnector newConnector = getCurrentConnector();
    // Parameters are resolved again on each change, so the provider always sees the current option
    // values.
    newConnector.setResolvedParameters(getResolvedParametersForConnector(newConnector));
    externalAiCompletionDetailsProvider.aiConnectorChanged(newConnector);
  }


  /**
   * Updates the listeners for the parameters of the current connector.
   */
  private void updateConnectorParamsListeners() {
    WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
    
    // Unregisters the listeners added for the previously selected connector, so edits to its
    // parameters no longer trigger a connector change.
    for (WSOptionListener listener : connectorParamsChangedListeners) {
      optionsStorage.removeOptionListener(listener);
    }
    connectorParamsChangedListeners.clear();
    
    AIConnector newConnector = getCurrentConnector();
    newConnector.getParametersList().forEach(param -> {
      // Each listener watches the option stored under the ID for this connector and parameter.
      String paramOptionId = DirectConnectionHelper.computeOptionIdentifier(newConnector, param);
      WSOptionListener newListener = new WSOptionListener(paramOptionId) {
        @Override
        public void optionValueChanged(WSOptionChangedEvent event) {
          // Any parameter edit is handled like a connector change, so the external provider
          // receives the re-resolved values.
          connectorHasChanged();
        }
      };
      optionsStorage.addOptionListener(newListener);
      
      connectorParamsChangedListeners.add(newListener);
    });
    
  }

  /**
   * Gets the current AI completion provider for Positron or AI connectors
   * @return the current AI completion provider for Positron or AI connectors
   */
  public AICompletionDetailsProvider getCurrentCompletionProvider() {
    // Chosen on every call, so turning direct connection on or off takes effect without rebuilding
    // either provider.
    return DirectConnectionHelper.isDirectConnection() ? 
        externalAiCompletionDetailsProvider : positronCompletionProvider;
  }
  
  /**
   * Gets the current selected AI connector.
   * @return The current selected AI connector.
   */
  AIConnector getCurrentConnector() {
    String selectedConnectorId = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().
        getOption("oxygen.positron.plugin.direct.connector",
        "open-ai-connector");
    
    Optional<AIConnector> connector = getConnector(selectedConnectorId);
    if(connector.isEmpty()) {
      // Fall back to the OpenAI connector when the stored one is not available.
      connector = getConnector("open-ai-connector");
    }
    
    // If neither the stored connector nor the OpenAI fallback is registered, Optional.get() throws
    // NoSuchElementException.
    return connector.get();
  }
  
  /**
   * Finds a connector with the given ID.
   * 
   * @param id The connector ID.
   * @return The connector with the ID, if present.
   */
  private Optional<AIConnector> getConnector(String id) {
    // If several connectors share an ID, the first one in the manager's list wins.
    return connectorsManager.getConnectors().stream()
        .filter(aiConnector -> id.equals(aiConnector.getConnectorId()))
        .findFirst();
  }
  
  /**
   * Resolves the parameters for a connector before sending them to the provider.
   * 
   * @param connector The input connector.
   * 
   * @return The resolved parameters.
   */
  private Map<String, Object> getResolvedParametersForConnector(AIConnector connector) {
    // Keyed by parameter ID, so a repeated ID keeps the value of the last parameter with that ID.
    Map<String, Object> resolvedParams = new HashMap<>();
    connector.getParametersList().forEach(
        param -> resolvedParams.put(param.getId(), DirectConnectionHelper.getValueForParam(connector, param, false, true)));
    return resolvedParams;
  }
}
