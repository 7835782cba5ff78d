/*
 * Handles engine choice for the SaaS connector with a fixed list from OpenAIModelUtil and one
 * global option key, "default.engine.model", instead of settings per connector. Saving and reading
 * both go through that key, and choosing a default engine is always allowed.
 */
package com.valtevik.positron.plugin.engine;

import com.valtevik.positron.api.connector.dto.ModelDescriptor;
import com.valtevik.positron.core.engines.IEnginesManager;
import com.valtevik.positron.core.util.OpenAIModelUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Just a wrapper class for setting/getting the engine for the current SaaS connector.
 *
 */
public class SaasEnginesManager implements IEnginesManager {
  @Override
  public Map<String, List<ModelDescriptor>> getAvailableEngines() {
    // The single map key "SaaS" groups all supported models, and each name serves as both
    // descriptor id and name.
    return Collections.singletonMap("SaaS", OpenAIModelUtil.getSupportedOptionsModels().stream()
        .map(engine -> new ModelDescriptor(engine, engine, null)).collect(Collectors.toList()));
  }

  @Override
  public void saveEngine(String selectedEngineId) {
    PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().setOption("default.engine.model", selectedEngineId);
  }

  @Override
  public String getCurrentEngine() {
    // When no model is read from the option, the placeholder <Default> is returned instead of
    // null.
    String engine = Optional.ofNullable(OpenAIModelUtil.getAIModelFromOptions("default.engine.model"))
        .orElse("<Default>");
    return engine;
  }

  @Override
  public boolean isChoosingADefaultEngineAllowed() {
    return true;
  }
}
