package com.valtevik.positron.plugin.engine;

import com.valtevik.positron.core.engines.IEnginesManager;
import com.valtevik.positron.core.util.OpenAIModelUtil;

import java.util.List;
import java.util.Optional;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Just a wrapper class for setting/getting the engine for the current SaaS connector.
 *
 */
public class SaasEnginesManager implements IEnginesManager {
  @Override
  public List<String> getAvailableEngines() {
    return OpenAIModelUtil.getSupportedOptionsModels();
  }

  @Override
  public void saveEngine(String selectedEngineId) {
    PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().setOption("default.engine.model", selectedEngineId);
  }

  @Override
  public String getCurrentEngine() {
    // Reads the same "default.engine.model" key that saveEngine writes. "<Default>" is returned
    // when no model is stored.
    String engine = Optional.ofNullable(OpenAIModelUtil.getAIModelFromOptions("default.engine.model"))
        .orElse("<Default>");
    return engine;
  }

  @Override
  public boolean isChoosingADefaultEngineAllowed() {
    // A default engine can always be chosen for the SaaS connector.
    return true;
  }
}
