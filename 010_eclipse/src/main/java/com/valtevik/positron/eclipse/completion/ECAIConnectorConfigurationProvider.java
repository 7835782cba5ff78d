/*
 * Exposes a single AI connector configuration, rebuilt on each request from whichever connector
 * the supplier currently yields, with proxy settings taken from the workspace proxy details.
 * Lookups by configuration id or by model id either resolve to that current configuration or
 * return null. The model lookup consults the engines manager's map of available models, keyed by
 * connector name.
 */
package com.valtevik.positron.eclipse.completion;

import com.valtevik.positron.api.connector.AIConnector;
import com.valtevik.positron.api.connector.dto.ModelDescriptor;
import com.valtevik.positron.connector.AIConnectorConfiguration;
import com.valtevik.positron.connector.OxyProxyProvider;
import com.valtevik.positron.core.AIConnectorConfigurationProvider;
import com.valtevik.positron.core.engines.EnginesManagerProvider;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import ro.sync.exml.workspace.api.standalone.proxy.ProxyDetailsProvider;

public class ECAIConnectorConfigurationProvider implements AIConnectorConfigurationProvider{

	private Supplier<AIConnector> currentConnectorSupplier;
	private ProxyDetailsProvider proxyDetailsProvider;

	public ECAIConnectorConfigurationProvider(Supplier<AIConnector> currentConnectorSupplier, ProxyDetailsProvider proxyDetailsProvider) {
		this.currentConnectorSupplier = currentConnectorSupplier;
		this.proxyDetailsProvider = proxyDetailsProvider;
	}

	@Override
	public AIConnectorConfiguration getCurrentConfiguration() {
		// The supplier is called on every request, so a connector switch is picked up without
		// rebuilding this provider; it must not return null.
		AIConnector currentConnector = currentConnectorSupplier.get();
		AIConnectorConfiguration connectorConfiguration = new AIConnectorConfiguration(currentConnector.getConnectorName(), currentConnector);
		connectorConfiguration.setProxyProvider(new OxyProxyProvider(proxyDetailsProvider));
		return connectorConfiguration;
	}

	@Override
	public AIConnectorConfiguration getConfigurationById(String configurationId) {
		AIConnectorConfiguration currentConfiguration = getCurrentConfiguration();
		// A null id returns null rather than throwing, and any id other than the current one also
		// returns null, since no other configuration is kept.
		if(configurationId != null && configurationId.equals(currentConfiguration.getConfigurationId())) {
			return currentConfiguration;
		}
		return null;
	}

	@Override
	public AIConnectorConfiguration getFirstConfigurationWithModel(String modelId) {
		AIConnectorConfiguration toRet = null;
		if(modelId != null) {
			Map<String,List<ModelDescriptor>> availableEngines = 
	        		EnginesManagerProvider.getInstance().getEnginesManager().getAvailableEngines();
			AIConnectorConfiguration currentConfig = getCurrentConfiguration();
			// A connector missing from the map, or a model list without modelId, gives null; for
			// example, ids [a, b] with modelId b return the current configuration.
			List<ModelDescriptor> models = availableEngines.get(currentConfig.getConnectorName());
			if (models != null) {
				boolean foundModel = false;
				for (ModelDescriptor modelDescriptor : models) {
					if(modelId.equals(modelDescriptor.getId())) {
						foundModel = true;
						break;
					}
				}			
				if(foundModel) {
					toRet = currentConfig;
				}
				
				return toRet;
			}
		}
		return toRet;
	}
}
