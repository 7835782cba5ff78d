package com.valtevik.positron.core;

import com.valtevik.positron.connector.AIConnectorConfiguration;

/**
 * Gives the configurations of the AI connectors.
 */
public interface AIConnectorConfigurationProvider {

  /**
   * @return The configuration in use.
   */
  AIConnectorConfiguration getCurrentConfiguration();

  /**
   * @param configurationId The ID of a configuration.
   * 
   * @return The configuration with the ID, or <code>null</code>.
   */
  AIConnectorConfiguration getConfigurationById(String configurationId);

  /**
   * @param modelId The ID of a model.
   * 
   * @return The first configuration whose connector offers the model, or <code>null</code>.
   */
  AIConnectorConfiguration getFirstConfigurationWithModel(String modelId);
}
