package com.valtevik.positron.core.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.NonNull;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;

/**
 * General utility class for the AI models supported by positron.
 *
 */
public final class AIModelUtil {

  /**
   * Name of the default AI model.
   */
  public static final String DEFAULT_NAME = "<Default>";

  /**
   * List of the AI models supported by Positron that have their information 
   * stored in the Options dialog.
   */
  private static final List<String> SUPPORTED_OPTIONS_MODELS =
      Arrays.asList(
          DEFAULT_NAME,
          "gpt-3.5-turbo",
          "gpt-4",
          "gpt-4-turbo",
          "gpt-4o");

  /**
   * Map storing the explanations for each GPT model, indexed by their names.
   */
  private static final Map<String, String> ENGINE_EXPLANATION_MAP = new HashMap<>();
  static {
      ENGINE_EXPLANATION_MAP.put(DEFAULT_NAME, "Default_model_explanation");
      ENGINE_EXPLANATION_MAP.put("gpt-3.5-turbo", "GPT_3_5_Explanation");
      ENGINE_EXPLANATION_MAP.put("gpt-4", "GPT_4_Explanation");
      ENGINE_EXPLANATION_MAP.put("gpt-4-turbo", "GPT_4_Turbo_Explanation");
      ENGINE_EXPLANATION_MAP.put("gpt-4o", "GPT_4o_Explanation");
  }

  /**
   * Constructor.
   */
  private AIModelUtil() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * @return The name of the AI model stored in the Options dialog.
   */
  public static String getAIModelFromOptions() {
    WSOptionsStorage options = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
    String currentModel = options.getOption("default.engine.model", null);
    
    // Check whether the retrieved option matches one of the supported ones.
    String returnedModel = currentModel;
    // A name already in the supported list is returned unchanged. Any other stored name is mapped
    // to a supported one by substring, for example "gpt-4o-mini" to "gpt-4o", "gpt-4-1106-preview"
    // to "gpt-4-turbo" and "gpt-4-0613" to "gpt-4".
    if (!SUPPORTED_OPTIONS_MODELS.contains(currentModel)) {
      if (TextUtils.isNullOrEmpty(currentModel)) {
        returnedModel = null;
      } else if (currentModel.contains("gpt-4o")) {
        returnedModel = "gpt-4o";
      } else if (currentModel.contains("gpt-4") && (currentModel.contains("preview") || currentModel.contains("turbo"))) {
        returnedModel = "gpt-4-turbo";
      } else if (currentModel.contains("gpt-3.5")) {
        returnedModel = "gpt-3.5-turbo";
      } else if (currentModel.contains("gpt-4")) {
        returnedModel = "gpt-4";
      } else {
        returnedModel = null;
      }
    }
    return returnedModel;
  }

  /**
   * @return The list of the AI models supported by Positron that have their information 
   * stored in the Options dialog.
   */
  public static List<String> getSupportedOptionsModels() {
    // This is the shared fixed-size list itself, so add throws and set changes it for every
    // caller.
    return SUPPORTED_OPTIONS_MODELS;
  }
  
  /**
   * Get the corresponding model explanation.
   * 
   * @param model The given AI model name.
   * 
   * @return The explanation key for the model.
   */
  @NonNull
  public static String getModelExplanation(String model) {
    // A null or unknown model gets the default key, so the result is never null.
    return ENGINE_EXPLANATION_MAP.getOrDefault(model, "Default_model_explanation");
  }
}
