package com.valtevik.positron.connector;

import com.valtevik.positron.api.connector.AIConnector;
import com.valtevik.positron.api.connector.ProxyProvider;

/**
 * A named configuration of an AI connector.
 */
public class AIConnectorConfiguration {

  /**
   * The name of the configuration.
   */
  private final String name;

  /**
   * The configured connector.
   */
  private final AIConnector connector;

  /**
   * The proxy used by the connector.
   */
  private ProxyProvider proxyProvider;

  /**
   * Constructor.
   * 
   * @param name      The name of the configuration.
   * @param connector The configured connector.
   */
  public AIConnectorConfiguration(String name, AIConnector connector) {
    this.name = name;
    this.connector = connector;
  }

  /**
   * @param proxyProvider The proxy used by the connector.
   */
  public void setProxyProvider(ProxyProvider proxyProvider) {
    this.proxyProvider = proxyProvider;
  }

  /**
   * @return The ID of the configuration: the ID of its connector.
   */
  public String getConfigurationId() {
    return connector.getConnectorId();
  }

  /**
   * @return The name of the configuration.
   */
  public String getConnectorName() {
    return name;
  }
}
