package com.valtevik.positron.core.engines;

import com.valtevik.positron.api.connector.dto.ModelDescriptor;

import java.util.List;
import java.util.Map;

/**
 * Interface for managing the available engines.
 */
public interface IEnginesManager {

  /**
   * Get the available engines.
   * 
   * @return The available engines, grouped by the name of the connector that offers them.
   */
  Map<String, List<ModelDescriptor>> getAvailableEngines();
  
  /**
   * Save the set engine.
   * 
   * @param engine The engine to set.
   */
  void saveEngine(String engine);
  
  /**
   * @return The current selected engine.
   */
  String getCurrentEngine();

  /**
   * @return The descriptor of the current selected engine, <code>null</code> when there is none.
   */
  default ModelDescriptor getCurrentEngineDescriptor() {
    String engine = getCurrentEngine();
    return engine != null ? new ModelDescriptor(engine, engine, null) : null;
  }

  /**
   * @return <code>true</code> if choosing a default engine is allowed.
   */
  boolean isChoosingADefaultEngineAllowed();
}
