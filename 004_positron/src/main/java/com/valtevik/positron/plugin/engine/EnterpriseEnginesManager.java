/*
 * Answers engine questions for whichever connector DirectConnectionHelper reports as selected: it
 * lists that connector's models, reads the model stored in the options and writes a new choice
 * back. Each method looks up the selection again, so results follow the current connector. Engine
 * listing, reading and saving act only on a BuiltInAIConnector, through the parameter whose id
 * equals getEngineParam(). The listed models are the connector's own names plus the stored value
 * when that value is not among them. The protected per-connector-id model cache is filled on the
 * first request for each id.
 */
package com.valtevik.positron.plugin.engine;

import com.valtevik.positron.api.connector.AIConnector;
import com.valtevik.positron.api.connector.dto.ModelDescriptor;
import com.valtevik.positron.api.connector.param.ConnectorParamBase;
import com.valtevik.positron.api.connector.param.ModelsComboConnectorParam;
import com.valtevik.positron.connector.api.BuiltInAIConnector;
import com.valtevik.positron.core.engines.IEnginesManager;
import com.valtevik.positron.plugin.util.DirectConnectionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;

/**
 * Enterprise version engines manager.
 *
 */
public class EnterpriseEnginesManager implements IEnginesManager {
  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger(EnterpriseEnginesManager.class);

  /**
   * The models offered by each connector, by connector id.
   */
  protected final Map<String, List<ModelDescriptor>> connectorToModelsCache = new ConcurrentHashMap<>();

  /**
   * @param connector The connector.
   * 
   * @return A copy of the models of the connector's model combo parameter, or else of a built-in connector's
   *         available models, read once and then cached.
   */
  protected List<ModelDescriptor> getModelsFromConnector(AIConnector connector) {
    // computeIfAbsent runs the lookup once per connector id, even when it yields an empty list, so
    // later calls reuse the first answer. The outer ArrayList copy lets callers change the
    // returned list without touching the cache. A ModelsComboConnectorParam takes precedence over
    // the built-in model names, which become descriptors whose id and name are both the model
    // string.
    return new ArrayList<>(connectorToModelsCache.computeIfAbsent(connector.getConnectorId(),
        id -> connector.getParametersList().stream()
            .filter(ModelsComboConnectorParam.class::isInstance)
            .findFirst()
            .map(param -> ((ModelsComboConnectorParam) param).getModelSupplier().get())
            .map(ArrayList<ModelDescriptor>::new)
            .orElseGet(() -> connector instanceof BuiltInAIConnector
                ? ((BuiltInAIConnector) connector).getAvailableModels().stream()
                    .map(model -> new ModelDescriptor(model, model, null))
                    .collect(Collectors.toCollection(ArrayList::new))
                : new ArrayList<>())));
  }
  
  /**
   * Returns an empty map when no connector is selected, and no models when the selected one is not a
   * BuiltInAIConnector. Null and blank model names from the connector are dropped.
   */
  @Override
  public Map<String, List<ModelDescriptor>> getAvailableEngines() {
  	List<String> engines = new ArrayList<>();
  	
  	Optional<AIConnector> selectedConnectorOpt = DirectConnectionHelper.getSelectedConnector();
  	
  	if(selectedConnectorOpt.isPresent()) {
  		AIConnector selConnector = selectedConnectorOpt.get();
  		if(selConnector instanceof BuiltInAIConnector) {
  			BuiltInAIConnector builtInConnector = (BuiltInAIConnector) selConnector;
  			
  			List<String> modelsToAdd = builtInConnector.getAvailableModels().stream()
  					.filter(model -> model != null && 
  					!model.isBlank())
  					.collect(Collectors.toList());
  			engines.addAll(modelsToAdd);
  			
  			// The engine parameter is found by matching its id against getEngineParam(), and its
  			// stored option value is treated as the model currently in use.
  			Optional<ConnectorParamBase> engineParamOpt  = selConnector.getParametersList().stream()
  					.filter(param -> Objects.equals(param.getId(), builtInConnector.getEngineParam()))
  					.findFirst();
  			if(engineParamOpt.isPresent()) {
  				ConnectorParamBase engineParam = engineParamOpt.get();
  				//Let's add the current engine (maybe it has been edited from options)
  				String currentModel = String.valueOf(DirectConnectionHelper.getOptionValueForParam(selConnector, engineParam, false));
  				
  				//Just add it in case it is not a built in model
  				boolean isCurrentModelACustomModel = currentModel != null && !currentModel.isBlank() 
  						&& engines.stream()
  						.noneMatch(eng -> Objects.equals(eng, currentModel));
  				// With built-in models [a, b], a stored c gives [a, b, c], while a stored a gives
  				// [a, b], so the stored value is never listed twice.
  				if(isCurrentModelACustomModel) {
  					engines.add(currentModel);
  				}
  			}
  		}
  	}
		
  	Map<String, List<ModelDescriptor>> toRet = new HashMap<>();
  	// The key is the connector's display name, not its id, and each engine string serves as both
  	// id and name of its descriptor.
  	selectedConnectorOpt.ifPresent(connector -> toRet.put(connector.getConnectorName(),
  	    engines.stream().map(engine -> new ModelDescriptor(engine, engine, null)).collect(Collectors.toList())));
  	return toRet;
  }

  @Override
  public void saveEngine(String selectedEngineId) {
  	Optional<AIConnector> selectedConnectorOpt = DirectConnectionHelper.getSelectedConnector();
  	if(selectedConnectorOpt.isPresent()) {
  		WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
    	AIConnector selConnector = selectedConnectorOpt.get();
    	
    	if(selConnector instanceof BuiltInAIConnector) {
    		String engineParam = ((BuiltInAIConnector) selConnector).getEngineParam();
    		Optional<ConnectorParamBase> targetParameter  = selConnector.getParametersList().stream()
    						.filter(param -> Objects.equals(engineParam, param.getId()))
    						.findFirst();
    		
    		if(targetParameter.isPresent()) {
    			// The choice is stored under the option key computed for this connector and its
    			// engine parameter. When no parameter has the engine id, nothing is written.
    			optionsStorage.setOption(
    					DirectConnectionHelper.computeOptionIdentifier(selectedConnectorOpt.get(), targetParameter.get()),
    					selectedEngineId);
    		}
    	} else {
    		// A connector that is not built-in has no engine parameter to store into, so the
    		// request is only logged. With no selection at all, nothing happens.
    		log.error("Invalid connector");
    	}
  	}
  }

  @Override
  public String getCurrentEngine() {
  	Optional<AIConnector> selectedConnectorOpt = DirectConnectionHelper.getSelectedConnector();
  	// Stays null when nothing is selected, when the connector is not built-in, or when it lacks
  	// the engine parameter. Otherwise it holds the stored option value as text.
  	String selectedEngine = null;
  	
  	if(selectedConnectorOpt.isPresent()) {
    	AIConnector selConnector = selectedConnectorOpt.get();
    	
    	if(selConnector instanceof BuiltInAIConnector) {
    		String engineParamId = ((BuiltInAIConnector) selConnector).getEngineParam();
    		ConnectorParamBase targetParameter = DirectConnectionHelper.getConnectorParamById(selConnector, engineParamId);
    		
    		if(targetParameter != null) {
    			selectedEngine = String.valueOf(DirectConnectionHelper.getOptionValueForParam(selConnector, targetParameter, false));
    		}
    	}
  	}
		
		return selectedEngine;
  }

  @Override
  public boolean isChoosingADefaultEngineAllowed() {
  	// An unset option defaults to open-ai-connector, so a fresh configuration allows choosing a
  	// default engine. Any other stored connector id disables it.
  	String connectorID = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage()
  			.getOption("oxygen.positron.plugin.direct.connector", "open-ai-connector");
  	return Objects.equals("open-ai-connector", connectorID);
  }
}
