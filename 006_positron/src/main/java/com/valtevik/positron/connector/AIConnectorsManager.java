package com.valtevik.positron.connector;

import com.valtevik.positron.api.connector.AIConnector;
import com.valtevik.positron.connector.gemini.GeminiConnector;
import com.valtevik.positron.connector.openai.MSOpenAIConnector;
import com.valtevik.positron.connector.openai.OpenAIConnector;

import java.util.ArrayList;
import java.util.List;

import ro.sync.exml.plugin.ai.AIConnectorsPluginExtension;

/**
 * Process-wide registry of the available AI connectors, created on the first getInstance call.
 */
public class AIConnectorsManager {
	
	private List<AIConnector> connectors = new ArrayList<>();
	private static AIConnectorsManager instance = null;
	
	private AIConnectorsManager() {
		loadAIConnectors();
	}
	
	public static AIConnectorsManager getInstance() {
		if (instance == null) {
			instance = new AIConnectorsManager();
		}
		return instance;
	}

	private void loadAIConnectors() {
		// The list keeps this order, so the OpenAI connector always comes before the MS Azure one.
		connectors.add(new OpenAIConnector());
		connectors.add(new MSOpenAIConnector());
		connectors.add(new GeminiConnector());
	}

	/**
	 * Adds the connectors of a loaded plugin's extension, after the built-in ones. Called by the host when it loads the plugin.
	 * 
	 * @param extension The plugin extension.
	 */
	public static void addPluginExtension(AIConnectorsPluginExtension extension) {
		getInstance().connectors.addAll((List<? extends AIConnector>) extension.getExternalAIConnectors());
	}

	public List<AIConnector> getConnectors() {
		// This is the live list, not a copy.
		return connectors;
	}

	/**
	 * @param id The connector ID.
	 * @return The first connector with the ID, or null.
	 */
	public AIConnector getConnector(String id) {
		return connectors.stream().filter(connector -> id.equals(connector.getConnectorId())).findFirst().orElse(null);
	}
}
