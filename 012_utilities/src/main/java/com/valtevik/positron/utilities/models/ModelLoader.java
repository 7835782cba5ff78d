package com.valtevik.positron.utilities.models;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.utilities.AIModelUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton that loads models.json from the classpath on first use and indexes the models by ID.
 */
public class ModelLoader {
	
	/**
	 * Logger for this class.
	 */
	private static final Logger log = LoggerFactory.getLogger(ModelLoader.class);
	
	/**
	 * THE unique instance
	 */
	private static ModelLoader instance = null;
	
	/**
	 * The loaded models.
	 */
	private Map<String,ModelDTO> modelsById = null;

	/**
	 * Private constructor to enforce singleton pattern.
	 */
	private ModelLoader() {
	}

	/**
	 * Get the singleton instance of ModelLoader.
	 * @return THE unique instance.
	 */
	public static ModelLoader getInstance() {
		// Created on the first call; later calls return the same instance.
		if (instance == null) {
			instance = new ModelLoader();
		}
		return instance;
	}

	/**
	 * Reloads the models if necessary.
	 */
	private void reloadIfNecessary() {
		// Loads only once; call reloadModels to force a fresh read.
		if (modelsById == null) {
			reloadModels();
		}
	}
	
	/**
	 * Method to load models from the JSON file in the resources.
	 */
	public void reloadModels() {
		ObjectMapper mapper = new ObjectMapper();
		try (InputStream input = getClass().getClassLoader().getResourceAsStream("models.json")) {
			if (input == null) {
				// Thrown as an IOException so the catch below logs it like a parse error.
				throw new FileNotFoundException("models.json not found in resources!");
			}
			List<ModelDTO> models = mapper.readValue(input, new TypeReference<List<ModelDTO>>() {
			});
			// The map is replaced only after parsing succeeds, so a failed reload keeps the
			// previous models, or null on the first load.
			modelsById = new HashMap<>();
			for (ModelDTO modelDTO : models) {
				// If two entries share an ID, the later one in the file replaces the earlier one.
				modelsById.put(modelDTO.getModelID(), modelDTO);
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * 
	 * @param modelID A model ID.
	 * 
	 * @return The ModelDTO with the given ID or the best matching model based on the engine type.
	 * Returns null if ModelDTO cannot be found.
	 */
	public ModelDTO getBestMatchingModelDTO(String modelID) {
		reloadIfNecessary();
		ModelLoader modelLoader = ModelLoader.getInstance();
		ModelDTO result = null;
		// An exact ID match wins; otherwise the first model, in ID order, with the same engine
		// type is used.
		if(modelLoader.getModelDTOById(modelID) == null) {
			// The current model doesn't exist in models.json. Try getting the first model with the same engine type
			List<ModelDTO> loadedModels = modelLoader.getLoadedModels();
			for (ModelDTO modelDTO : loadedModels) {
				if(AIModelUtils.isTheSameEngineType(modelID, modelDTO.getModelID())) {
					result = modelDTO;
					break;
				}
			}
		}
		else {
			result = modelLoader.getModelDTOById(modelID);
		}
		return result;
	}
	
	/**
	 * Gets ModelDTO with the given ID.
	 * 
	 * @param modelID ID to search.
	 * @return found ModelDTO or null if not found.
	 */
	public ModelDTO getModelDTOById(String modelID) {
		reloadIfNecessary();
		// An unknown ID gives null, as does a failed first load.
		if (modelsById != null && modelsById.containsKey(modelID)) {
			return modelsById.get(modelID);
		}
		return null;
	}

	/**
	 * Gets the loaded models, sorted by model ID.
	 *
	 * @return Loaded models. Returns an empty list if the map is not initialized.
	 */
	public List<ModelDTO> getLoadedModels() {
		reloadIfNecessary();
		// Stays null when the first load failed.
		if(modelsById == null) {
			return Collections.emptyList();
		} else {
			List<ModelDTO> models = new ArrayList<>(modelsById.values());
			// Sorting by ID makes the engine-type fallback pick the same model every time.
			models.sort((o1,o2) -> o1.getModelID().compareTo(o2.getModelID()));
			return models;
		}
	}

}
