package com.valtevik.positron.core.util;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.utilities.AIProviderConstants;
import com.valtevik.positron.utilities.credits.CreditsConverterUtil;
import com.valtevik.positron.utilities.models.ModelDTO;
import com.valtevik.positron.utilities.models.ModelLoader;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.NonNull;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;

/**
 * Helper for Oxygen's AI Provider.
 */
public final class OpenAIModelUtil {
  /**
   * Translator
   */
  private static final Translator TRANSLATOR = Translator.getInstance();
  
  /**
   * Map that stores by model ID (engineID) user friendly names.
   */
  private static final Map<String, String> MODEL_NAME_TO_UI_LABEL = new HashMap<>();

  static {
    // The label map is filled once, when the class loads. Models that ModelLoader loads later get
    // no label here, so lookups for them fall back to the raw ID.
    List<ModelDTO> loadedModels = ModelLoader.getInstance().getLoadedModels();
    for (ModelDTO modelDTO : loadedModels) {
      MODEL_NAME_TO_UI_LABEL.put(modelDTO.getModelID(), modelDTO.getModelDisplayName());
    }
  }

  /**
   * Private constructor.
   */
  private OpenAIModelUtil() {
    // Throwing here also blocks creating an instance through reflection.
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * Computes the user-friendly name of the engine.
   * 
   * @param modelID The model ID.
   * 
   * @return The user-friendly name of the model.
   */
  public static String getUILabelForModelID(String modelID) {
    // An unknown ID, including null, is returned unchanged as its own label.
    return MODEL_NAME_TO_UI_LABEL.getOrDefault(modelID, modelID);
  }

  /**
   * Compute engine <i>"nice name"</i> from snapshot ID.
   * 
   * @return The corresponding <i>"nice name"</i>.
   */
  public static String getUILabelForModelSnapshotID(String snapshotModel) {
    // The snapshot ID is first reduced to its base model ID, as in the example on
    // getModelShortName, and then that base ID is looked up for a label.
    return getUILabelForModelID(getModelShortName(snapshotModel));
  }
  
  /**
   * @param optionTag The option tag.
   * 
   * @return The current selected model.
   */
  public static String getAIModelFromOptions(String optionTag) {
    WSOptionsStorage options = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
    // If the option is unset, the value is null. Null is not in the supported list, so it goes
    // through getModelShortName, which returns null for it.
    String currentModel = options.getOption(optionTag, null);

    String returnedModel = currentModel;
    // The supported-list match ignores case. A supported value is returned exactly as it is
    // stored.
    boolean isSupportedModel = getSupportedOptionsModels().stream()
        .filter(t -> t.equalsIgnoreCase(currentModel)).findAny().isPresent();
    if(!isSupportedModel) {
      // Not one of the listed models, resolve it to its short name
      returnedModel = getModelShortName(currentModel);
    } else {
      // Only the exact "<Default>" marker maps to null, which means no explicit model is chosen.
      if ("<Default>".equals(currentModel)) {
        returnedModel = null;
      }
    }

    return returnedModel;
  }

  /**
   * Method that returns the model's short name(id).
   * <br/><br/>
   * E.g. gpt-3.5-turbo-16k-0613 => gpt-3.5-turbo-16k
   * @param currentModel - the model from options.
   * @return the model's short name if a matching model is found, otherwise it returns the passed currentModel
   */
  private static String getModelShortName(String currentModel) {
    // Null or blank input yields null.
    String returnedModel = null;
    ModelLoader modelLoader = ModelLoader.getInstance();
    if (!TextUtils.isNullOrBlank(currentModel)) {
      // Find the best matching model
      ModelDTO modelDTOWithoutSnapshot = modelLoader.getBestMatchingModelDTO(currentModel);
      if (modelDTOWithoutSnapshot == null) {
        // If we couldn't find any model just return whatever model ID we received
        // from options.
        returnedModel = currentModel;
      } else {
        returnedModel = modelDTOWithoutSnapshot.getModelID();
      }
    }

    return returnedModel;
  }

  /**
   * Returns a new list on each call. "<Default>" comes first, then the IDs of the loaded models
   * marked to be shown in the UI, in loader order.
   */
  public static List<String> getSupportedOptionsModels() {
    ModelLoader loader = ModelLoader.getInstance();
    List<String> supportedOptionsModels = new ArrayList<String>();

    supportedOptionsModels.add("<Default>");
    // Take the loaded models that should be shown in the UI.
    List<ModelDTO> loadedModels = loader.getLoadedModels();
    List<String> collectedModels = loadedModels.stream()
        .filter(ModelDTO::getShouldBeShownInUI)
        .map(ModelDTO::getModelID).collect(Collectors.toList());
    supportedOptionsModels.addAll(collectedModels);
    return supportedOptionsModels;
  }
  
  /**
   * Get model description for a specific engine id.
   * 
   * @param modelToSearch Model ID.
   * 
   * @return the description for this model.
   */
  private static Optional<String> getEngineExplanation(String modelToSearch) {
    // "<Default>" is described with the description of that fixed model ID, followed by the
    // translated note for the default model.
    if ("<Default>".equals(modelToSearch)) {
      Optional<String> engineExplanation = getEngineExplanation("gpt-4.1-2025-04-14");
      return Optional.of(
          engineExplanation.get() + "\n" + TRANSLATOR.getTranslation("Default_Model_Additional_Explanation"));
    }

    ModelLoader loader = ModelLoader.getInstance();
    Optional<String> result = Optional.empty(); 
    ModelDTO model = loader.getModelDTOById(modelToSearch);
    if (model != null) {
      // The model description is a translation key whose text is a MessageFormat pattern. Argument
      // {0} gets the approximate credits per word derived from the input weight, and {1} the same
      // derived from the output weight.
      result = Optional.of(MessageFormat.format(TRANSLATOR.getTranslation(model.getModelDescription()),
          CreditsConverterUtil.getApproximateCreditsPerWord(model.getInputWeight()),
          CreditsConverterUtil.getApproximateCreditsPerWord(model.getOutputWeight())));
    }

    return result;
  }

  /**
   * Get the description for the given engine id.
   * 
   * @param model Model ID.
   * 
   * @return the description for this model.
   */
  public static @NonNull String getModelExplanation(String model) {
    // A model with no loaded entry gets the generic translated explanation.
    return getEngineExplanation(model).orElse(TRANSLATOR.getTranslation("Default_model_explanation"));
  }
  
  /**
   * Compute model tooltip
   * 
   * @param model The model ID.
   * @param includeModelPresentation <code>true</code> to include the model ID visualization in the
   *          tooltip content.
   * 
   * @return Model tooltip.
   */
  public static @NonNull String computeModelTooltip(String model, boolean includeModelPresentation) {
    StringBuilder tooltip = new StringBuilder();
    if (includeModelPresentation) {
      // When "<Default>" is selected, the header shows the label of the default engine rather than
      // the marker itself.
      tooltip.append(MessageFormat.format(
          Translator.getInstance().getTranslation("Current_AI_Model"), getUILabelForModelID(
              "<Default>".equals(model) ? AIProviderConstants.DEFAULT_ENGINE.getId() : model)));
    }
    String aiModelExplanation = getEngineExplanation(model).orElse(null);
    if (aiModelExplanation != null) {
      // The newline separator is added only after the header, so the tooltip never starts with a
      // blank line. Without a header and without a known model, the tooltip is empty.
      tooltip.append((includeModelPresentation ? "\n" : "") + aiModelExplanation);
    }

    return tooltip.toString();
  }
}
