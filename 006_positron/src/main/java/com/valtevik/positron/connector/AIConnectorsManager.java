package com.valtevik.positron.connector;

import com.valtevik.positron.connector.api.AIConnector;
import com.valtevik.positron.connector.openai.MSOpenAIConnector;
import com.valtevik.positron.connector.openai.OpenAIConnector;

import java.util.ArrayList;
import java.util.List;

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
	}

	public List<AIConnector> getConnectors() {
		// This is the live list, not a copy.
		return connectors;
	}
}
