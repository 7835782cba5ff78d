/*
 * Answers the host's AI connector extension point with a list holding a single Vertex AI
 * connector.
 */
package com.valtevik.positron.vertex.connector.plugin;

import com.valtevik.positron.api.connector.AIConnector;
import com.valtevik.positron.vertex.connector.VertexAIConnector;

import java.util.ArrayList;
import java.util.List;

import ro.sync.exml.plugin.ai.AIConnectorsPluginExtension;

/**
 * Plugin extension that provides a AI connector implementation.
 */
public class PositronConnectorsPluginExtension implements AIConnectorsPluginExtension{

	@Override
	public List<AIConnector> getExternalAIConnectors() {
		List<AIConnector> connectors = new ArrayList<AIConnector>();
	
		// Each call builds a fresh connector and list, so separate callers never share one
		// instance.
		VertexAIConnector customConnector = new VertexAIConnector();
		connectors.add(customConnector);
		
		return connectors;
	}

}
