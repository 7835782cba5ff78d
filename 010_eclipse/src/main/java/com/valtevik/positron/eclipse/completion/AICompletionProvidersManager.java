package com.valtevik.positron.eclipse.completion;

import com.valtevik.positron.api.connector.AIConnector;
import com.valtevik.positron.connector.AIConnectorsManager;
import com.valtevik.positron.connector.api.BuiltInAIConnector;
import com.valtevik.positron.core.AICompletionDetailsProvider;
import com.valtevik.positron.core.AICompletionProviderResolver;
import com.valtevik.positron.core.ExternalAICompletionDetailsProvider;
import com.valtevik.positron.core.OxyHttpClientExtraConfigProvider;
import com.valtevik.positron.core.actions.SkillsProvider;
import com.valtevik.positron.core.responses.ResponseFormatsRepository;
import com.valtevik.positron.core.tools.ToolsExecutionHandler;
import com.valtevik.positron.utilities.json.AIActionDetails;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.core.runtime.FileLocator;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionChangedEvent;
import ro.sync.exml.workspace.api.options.WSOptionListener;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyDetailsProvider;

/**
 * Implementation of the {@link AICompletionProviderResolver}.
 * 
 */
public class AICompletionProvidersManager implements AICompletionProviderResolver {
  /**
   * The completion provider that uses the currently selected connector.
   */
  private ExternalAICompletionDetailsProvider externalAiCompletionDetailsProvider;
  /**
   * Connectors manager to read the values of parameters.
   */
  private AIConnectorsManager connectorsManager;
  /**
   * Configuration listeners for the connector's parameters.
   */
  private List<WSOptionListener> connectorParamsChangedListeners = new ArrayList<>();
  
  /**
   * Current resolved connector.
   */
  private AIConnector currentConnector;
  
  /**
   * Proxy details provider.
   */
  private ProxyDetailsProvider proxyDetailsProvider;
  
  /**
   * Constructor.
   * 
   * @param proxyDetailsProvider Proxy details provider.
   * @param toolsExecutor        Handler for the remote tools' execution.
   */
  public AICompletionProvidersManager(ProxyDetailsProvider proxyDetailsProvider, ToolsExecutionHandler toolsExecutor) {
    // Kept for loadConnector, which builds an HTTP config provider from it on every reload.
    this.proxyDetailsProvider = proxyDetailsProvider;
    connectorsManager = AIConnectorsManager.getInstance();
    WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
    
    ResponseFormatsRepository responseFormatsRepository = new ResponseFormatsRepository();
    // Init the current connector.
    loadConnector();
    
    Map<String, Object> resolvedParametersForConnector = getResolvedParametersForConnector(getCurrentConnector());
    currentConnector.setResolvedParameters(resolvedParametersForConnector);
    
    // loadConnector hands every reloaded connector on to this provider, so it is not rebuilt.
    externalAiCompletionDetailsProvider = new ExternalAICompletionDetailsProvider(currentConnector, proxyDetailsProvider) {
      
      // Overridden to resolve Eclipse platform URLs.
      @Override
      public URL resolve(URL url) {
        try {
          // Turns platform or bundle URLs into URLs the library can open. If resolution fails, the
          // original URL is used unchanged.
          return FileLocator.resolve(url);
        } catch (IOException e) {
          return url;
        }
      }
    };
    
    /**
     * Used to transform the URL provided for a skill path,
     * when an action is executed.
     */
    SkillsProvider.setBuiltInUrlResolver(url -> {
      try {
        return FileLocator.resolve(url);
      } catch (IOException e) {
        return url;
      }
    });
    
    externalAiCompletionDetailsProvider.setToolsExecutionHandler(toolsExecutor);
    // toolsExecutor must be non-null, because it supplies both the handler and the function
    // signatures.
    externalAiCompletionDetailsProvider.setFunctionSignaturesRepository(toolsExecutor.getToolsExecutor());
    // Set repository of response formats.
    externalAiCompletionDetailsProvider.setResponseFormatsRepository(responseFormatsRepository);

    // Monitor the option for the currently used connector.
    optionsStorage.addOptionListener(new WSOptionListener("oxygen.positron.plugin.direct.connector") {
      
      @Override
      public void optionValueChanged(WSOptionChangedEvent arg0) {
        // Reload the connector
        loadConnector();
        updateConnectorParamsListeners();
      }
    });
    
    // Resolve the parameters of all connectors
    connectorsManager.getConnectors().forEach(connector -> {
      Map<String, Object> resolvedParams = getResolvedParametersForConnector(connector);
      connector.setResolvedParameters(resolvedParams);
    });
    
    // Update the listeners for the parameters of the selected connector
    updateConnectorParamsListeners();
  }

  /**
   * Load the selected connector
   */
  private void loadConnector() {
    currentConnector = getCurrentConnector();
    // Values are re-read from storage with editor variables expanded. The forced default is never
    // used here.
    currentConnector.setResolvedParameters(getResolvedParametersForConnector(currentConnector));
    if (externalAiCompletionDetailsProvider != null) {
      externalAiCompletionDetailsProvider.aiConnectorChanged(currentConnector);
    }
    
    // Only built-in connectors receive the proxy-aware HTTP configuration.
    if (currentConnector instanceof BuiltInAIConnector) {
      ((BuiltInAIConnector) currentConnector).setHttpClientExtraConfigProvider(new OxyHttpClientExtraConfigProvider(proxyDetailsProvider));
    }
  }

  /**
   * Update the listeners for the parameters of the selected connector
   */
  private void updateConnectorParamsListeners() {
    WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
    
    // Remove old listeners.
    for (WSOptionListener listener : connectorParamsChangedListeners) {
      optionsStorage.removeOptionListener(listener);
    }
    connectorParamsChangedListeners.clear();
    
    AIConnector newConnector = getCurrentConnector();
    newConnector.getParametersList().forEach(param -> {
      // Must match the identifier used when reading the value. Otherwise the listener would watch
      // a different option.
      String paramOptionId = DirectConnectionHelper.computeOptionIdentifier(newConnector, param);
      WSOptionListener newListener = new WSOptionListener(paramOptionId) {
        
        @Override
        public void optionValueChanged(WSOptionChangedEvent event) {
          loadConnector();
        }
      };
      optionsStorage.addOptionListener(newListener);
      connectorParamsChangedListeners.add(newListener);
    });
  }

  
  @Override
  public AICompletionDetailsProvider getCurrentCompletionProvider() {
    return externalAiCompletionDetailsProvider;
  }

  /**
   * Resolves the current connector.
   * 
   * @return The selected connector.
   */
  private AIConnector getCurrentConnector() {
    String selectedConnectorId = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().getOption(
            "oxygen.positron.plugin.direct.connector",
            "open-ai-connector");
    Optional<AIConnector> connector = getConnector(selectedConnectorId);
    // The option may name a connector that is no longer registered.
    if (connector.isEmpty()) {
      // The selected connector no longer exists.
      // Use the default one.
      connector = getConnector("open-ai-connector");
    }
    // Assumes the default connector is always registered. Optional.get throws
    // NoSuchElementException if it is not.
    return connector.get();
  }
  
  /**
   * Find an {@link AIConnector} using its unique id.
   * 
   * @param id The connector's id.
   * 
   * @return The found connector or <code>empty</code> if nothing is found.
   */
  private Optional<AIConnector> getConnector(String id) {
    // Exact id match. If two connectors share an id, the first registered wins.
    return connectorsManager.getConnectors().stream().filter(aiConnector -> id.equals(aiConnector.getConnectorId())).findFirst();
  }

  /**
   * Read the parameters values.
   * 
   * @param connector The connector related to the parameters that should be read.
   * 
   * @return The params of the given connector.
   */
  private Map<String, Object> getResolvedParametersForConnector(AIConnector connector) {
    Map<String, Object> resolvedParams = new HashMap<>();
    connector.getParametersList().forEach(param -> {
      // Values are read without forcing the default, and editor variables are expanded.
      resolvedParams.put(param.getId(), DirectConnectionHelper.getValueForParam(connector, param, false, true));
    });
    
    return resolvedParams;
  }

  @Override
  public AICompletionDetailsProvider getCompletionProviderForModel(AIActionDetails action, String imposedModel) {
    // The action and the imposed model are ignored. Every request gets the provider of the
    // selected connector.
    return getCurrentCompletionProvider();
  }
}
