package com.valtevik.positron.core.engines;

import java.util.List;

/**
 * Interface for managing the available engines.
 */
public interface IEnginesManager {

  /**
   * Get the available engines.
   * 
   * @return The available engines.
   */
  List<String> getAvailableEngines();
  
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
   * @return <code>true</code> if choosing a default engine is allowed.
   */
  boolean isChoosingADefaultEngineAllowed();
}
