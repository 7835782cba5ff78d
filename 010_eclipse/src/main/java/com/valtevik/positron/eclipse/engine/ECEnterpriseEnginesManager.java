/*
 * Supplies the model choices for the Eclipse plugin from whichever connector
 * DirectConnectionHelper reports as selected. It reads and writes the chosen model through that
 * connector's first model parameter in the workspace options storage. getAvailableEngines and
 * getCurrentEngineDescriptor both build on getCurrentEngine, so a model the user typed still shows
 * in the list and still resolves to a descriptor. Each method looks the selected connector up
 * again on every call instead of keeping it in a field.
 */
package com.valtevik.positron.eclipse.engine;

import com.valtevik.positron.api.connector.AIConnector;
import com.valtevik.positron.api.connector.dto.ModelDescriptor;
import com.valtevik.positron.api.connector.param.ConnectorParamBase;
import com.valtevik.positron.api.connector.param.FieldConnectorParamBase;
import com.valtevik.positron.eclipse.completion.DirectConnectionHelper;
import com.valtevik.positron.plugin.engine.EnterpriseEnginesManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionChangedEvent;
import ro.sync.exml.workspace.api.options.WSOptionListener;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;

/**
 * AI engine manager for the Eclipse plugin.
 */
@Slf4j
public class ECEnterpriseEnginesManager extends EnterpriseEnginesManager{

  /**
   * Constructor.
   */
  public ECEnterpriseEnginesManager() {
    // The workspace can be null, and in that case this constructor registers no option listener.
    PluginWorkspace pluginWSA = PluginWorkspaceProvider.getPluginWorkspace();
    if(pluginWSA != null) {
      pluginWSA.getOptionsStorage().addOptionListener(new WSOptionListener("oxygen.positron.plugin.direct.connector") {            
        @Override
        public void optionValueChanged(WSOptionChangedEvent event) {
          // Removes the inherited cache entry keyed by the new option value turned into a string;
          // a null new value becomes the key "null".
          connectorToModelsCache.remove(String.valueOf(event.getNewValueObject()));
        }
      } );
    }
  }

  @Override
  public Map<String, List<ModelDescriptor>> getAvailableEngines() {
    // Holds at most one entry, the selected connector's name mapped to its models, and stays empty
    // when no connector is selected.
    Map<String, List<ModelDescriptor>> toRet = new HashMap<>();

    Optional<AIConnector> optSelectedConnector = DirectConnectionHelper.getSelectedConnector();
    if (optSelectedConnector.isPresent()) {
      AIConnector selConnector = optSelectedConnector.get();

      List<ModelDescriptor> models = getModelsFromConnector(selConnector);

      // If the model is not among the predefined models, we add the custom model chosen by the user at the top of the list.
      String currentModel = getCurrentEngine();
      // Example: if the connector lists ids a and b and the current engine is c, the list becomes
      // c, a, b; a null or blank current engine adds nothing.
      boolean isCurrentModelACustomModel = null != currentModel && !currentModel.isBlank() && 
          models.stream().noneMatch(model -> Objects.equals(model.getId(), currentModel)); 
      if (isCurrentModelACustomModel) {

        if (models.stream().noneMatch(model -> Objects.equals(model.getId(), currentModel))) {

          // The custom entry uses the id as its display name too, and the insert changes the list
          // returned by getModelsFromConnector in place.
          models.add(0, new ModelDescriptor(currentModel, currentModel, null));
        } 
      }

      toRet.put(selConnector.getConnectorName(), models);
    }

    return toRet;
  }

  @Override
  public void saveEngine(String selectedEngineId) {
    Optional<AIConnector> optSelectedConnector = DirectConnectionHelper.getSelectedConnector();
    if(optSelectedConnector.isPresent()) {
      WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();

      AIConnector selConnector = optSelectedConnector.get();
      selConnector.getParametersList().stream()
      .filter(param -> DirectConnectionHelper.isModelParam(selConnector, param))
      .findFirst()
      .ifPresentOrElse(
          
        param -> {
          String engineToSet = selectedEngineId;
          // Picking the parameter's default value stores null instead, so the option holds no
          // explicit value and getCurrentEngine falls back to the default; with default x,
          // selecting x leaves the option unset. The cast requires the model parameter to be a
          // FieldConnectorParamBase.
          if(selectedEngineId != null && selectedEngineId.equals(((FieldConnectorParamBase) param).getDefaultValue())) {
            engineToSet = null;
          }
          optionsStorage.setOption(
              DirectConnectionHelper.computeOptionIdentifier(optSelectedConnector.get(), param), 
              engineToSet
              );
        }, 
        () -> log.debug("Cannot find model param to save")
        );
    }
  }

  /**
   * @return The ID of the current selected model.
   */
  @Override
  public String getCurrentEngine() {
    Optional<AIConnector> optSelectedConnector = DirectConnectionHelper.getSelectedConnector();
    // A one-element array lets the lambda below assign the result; it stays null when there is no
    // selected connector or no model parameter.
    String[] selectedEngine = new String[1];
    if(optSelectedConnector.isPresent()) {

      AIConnector selConnector = optSelectedConnector.get();
      selConnector.getParametersList().stream()            
      .filter(param -> DirectConnectionHelper.isModelParam(selConnector, param))
      .findFirst()
      .ifPresent(param -> {
        Object optionValue = DirectConnectionHelper.getOptionValueForParam(selConnector, param, false);
        selectedEngine[0] = optionValue != null ? String.valueOf(optionValue) : null;
        // A missing value and the literal <Default> both resolve to the parameter's default value.
        if(selectedEngine[0] == null || "<Default>".equals(selectedEngine[0])) {
          selectedEngine[0] = ((FieldConnectorParamBase) param).getDefaultValue();
        }
      });                       
    } 
    return selectedEngine[0];
  }

  @Override
  public ModelDescriptor getCurrentEngineDescriptor() {
    String currentEngine = getCurrentEngine();    
    // Looks the current id up among the listed models, and if none matches, builds a descriptor
    // whose id and name are both the current id.
    return getAvailableEngines().values().stream().flatMap(Collection::stream)
        .filter(model -> model.getId().equals(currentEngine)).findFirst().orElse(
            new ModelDescriptor(currentEngine, currentEngine, null));
  }

  public String getModelsComboTooltip() {
    String tooltip = null;

    Optional<AIConnector> optSelectedConnector = DirectConnectionHelper.getSelectedConnector();
    if(optSelectedConnector.isPresent()) {
      AIConnector selConnector = optSelectedConnector.get();

      // Tooltip of the first model parameter, or null when there is no selected connector or no
      // model parameter.
      tooltip = selConnector.getParametersList().stream()            
          .filter(param -> DirectConnectionHelper.isModelParam(selConnector, param))
          .findFirst()
          .map(ConnectorParamBase::getTooltip)
          .orElse(null);
    }
    return tooltip;
  }
}
