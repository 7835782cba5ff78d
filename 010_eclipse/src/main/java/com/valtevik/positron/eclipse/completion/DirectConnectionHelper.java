package com.valtevik.positron.eclipse.completion;

import com.valtevik.positron.api.connector.AIConnector;
import com.valtevik.positron.api.connector.dto.ModelDescriptor;
import com.valtevik.positron.api.connector.dto.Pair;
import com.valtevik.positron.api.connector.param.CheckBoxConnectorParam;
import com.valtevik.positron.api.connector.param.ConnectorParamBase;
import com.valtevik.positron.api.connector.param.ConnectorParamType;
import com.valtevik.positron.api.connector.param.FieldConnectorParamBase;
import com.valtevik.positron.api.connector.param.KeyValueTableConnectorParam;
import com.valtevik.positron.api.connector.param.ModelsComboConnectorParam;
import com.valtevik.positron.api.connector.param.PasswordTextFieldConnectorParam;
import com.valtevik.positron.api.connector.param.TextFieldConnectorParam;
import com.valtevik.positron.connector.AIConnectorsManager;
import com.valtevik.positron.connector.api.BuiltInAIConnector;
import com.valtevik.positron.core.engines.EnginesManagerProvider;
import com.valtevik.positron.core.util.JsonHelper;
import com.valtevik.positron.core.util.PositronOptionsUtil;
import com.valtevik.positron.plugin.util.SecurityHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.util.editorvars.EditorVariables;

/**
 * Connection helper.
 */
public final class DirectConnectionHelper {

  /**
   * Constructor.
   */
  private DirectConnectionHelper() {
    // Throws even when the constructor is reached through reflection, so no instance can exist.
    throw new UnsupportedOperationException("Instantiation of this helper class is not allowed!");
  }
  
  /**
   * Return the parameter with the given id, using the given connector.
   * 
   * @param connector The active connector.
   * @param paramId The id of the param to be retrieved.
   * 
   * @return The connector param object or null if the param not found.
   */
  public static ConnectorParamBase getConnectorParamById(AIConnector connector, String paramId) {
    // If several params share the id, the first one in list order is returned.
    return connector.getParametersList()
      .stream()
      .filter(param -> Objects.equals(param.getId(), paramId))
      .findFirst()
      .orElse(null);
  }

  /**
   * @param connector The connector of the given param.
   * @param param     Connector's param.
   * 
   * @return <code>true</code> if the param chooses the connector's model: a models combo box, or the
   *         engine param of a built-in connector.
   */
  public static boolean isModelParam(AIConnector connector, ConnectorParamBase param) {
    return param.getType() == ConnectorParamType.MODEL_COMBO_BOX || connector instanceof BuiltInAIConnector
        && Objects.equals(param.getId(), ((BuiltInAIConnector) connector).getEngineParam());
  }

  /**
   * Returns the selected connector, if any.
   *
   * @return The selected connector.
   */
  public static Optional<AIConnector> getSelectedConnector() {
    // The identifier of the selected connector.
    String selectedConnectorId = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().getOption(
        "oxygen.positron.plugin.direct.connector",
        "open-ai-connector");

    // Find the selected connector.
    return AIConnectorsManager.getInstance().getConnectors().stream()
      .filter(connector -> Objects.equals(selectedConnectorId, connector.getConnectorId())).findFirst();

  }

  /**
   * Computes the option identifier for the given connector param.
   * 
   * @param connector The connector of the given param.
   * @param param     Connector's param.
   *
   * @return The identifier of the Oxygen option related to the given param.
   */
  public static String computeOptionIdentifier(AIConnector connector, ConnectorParamBase param) {
    // The same identifier is used to read, store and listen for a param. Changing the prefix or
    // arguments would orphan saved values and silence listeners.
    return PositronOptionsUtil.computeOptionIdentifier(
               "oxygen.positron.plugin.direct.connector.param",
               connector.getConnectorId(), param.getId());
  }

  /**
   * Read the currently configured value for the given connector param.
   * 
   * @param connector         The param's connector.
   * @param param             The param whose value should be retrieved.
   * @param forceDefaultValue <code>true</code> to return the default value
   *                          instead of the currently configured one. (NOTE:
   *                          used when the configuration dialog for the selected
   *                          connector needs to be reset).
   * 
   * @return The value of the given param. The returned object is of type
   *         {@link String} for all params except check boxes, where a
   *         {@link Boolean} is returned, and the ones related to the custom
   *         parameters of the connector (provided using key-value pairs) where a
   *         {@link List} of {@link Pair<String, String>} will be returned. Will
   *         be <code>null</code> if the options storage is not available.
   */
  public static Object getOptionValueForParam(AIConnector connector, ConnectorParamBase param, boolean forceDefaultValue) {
    // No variable expansion, so the raw configured text is returned, for example for display in a
    // configuration dialog.
    return getValueForParam(connector, param, forceDefaultValue, false);
  }

  
  /**
   * Method that finds the configured value for the given connector param.
   * 
   * @param connector           The connector for which the param needs to be resolved.
   * @param param               The param to be resolved.
   * @param forceDefaultValue   <code>true</code> to force the default value.
   * @param shouldExpandVariables <code>true</code> to expand the editor variables from the value.
   * 
   * @return The resolved value.
   */
  public static Object getValueForParam(AIConnector connector, ConnectorParamBase param, boolean forceDefaultValue, boolean shouldExpandVariables) {
    Object toReturn = null;

    // Get and expand the param value.
    WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
    // Without an options storage every param type resolves to null.
    if (optionsStorage != null) {
      switch (param.getType()) {
        case TEXT_FIELD:
          toReturn = getParamValueForTextField(connector, (TextFieldConnectorParam) param, forceDefaultValue, optionsStorage);
          if (shouldExpandVariables) {
            // Expansion applies only to the string-typed values. Check boxes return a Boolean and
            // are never expanded.
            toReturn = EditorVariables.expandEditorVariables((String) toReturn, null);
          }
          break;
        case COMBO_BOX:
          toReturn = getParamValueForComboBox(connector, (FieldConnectorParamBase) param, forceDefaultValue, optionsStorage);
          break;
        case MODEL_COMBO_BOX:
          toReturn = getParamValueForComboBox(connector, (ModelsComboConnectorParam) param,  forceDefaultValue, optionsStorage);
          if (shouldExpandVariables) {
            toReturn = EditorVariables.expandEditorVariables((String) toReturn, null);
          }
          break;
        case CHECK_BOX:
          toReturn = getParamValueForCheckBox(connector, (CheckBoxConnectorParam) param, forceDefaultValue, optionsStorage);
          break;
        case PASSWORD_TEXT_FIELD:
          toReturn = getParamValueForPasswordTextField(connector, (PasswordTextFieldConnectorParam) param, forceDefaultValue, optionsStorage);
          if (shouldExpandVariables) {
            toReturn = EditorVariables.expandEditorVariables((String) toReturn, null);
          }
          break;
        case KEY_VALUE_TABLE:
          List<Pair<String, String>> paramValueList = getParamValueForKeyValueTable(connector, (KeyValueTableConnectorParam) param, forceDefaultValue, optionsStorage);
          if (shouldExpandVariables) {
            // Only the value of each pair is expanded, never the key. The pairs are changed in
            // place, so the objects in the returned list carry the expanded text.
            for (int i = 0; i < paramValueList.size(); i++) {
              Pair<String, String> pair = paramValueList.get(i);
              pair.setSecond(EditorVariables.expandEditorVariables(pair.getSecond(), null));
            }
          }
          toReturn = paramValueList;
          break;
        // Param types not listed here resolve to null.
        default:
          break;
      }
    }
    return toReturn;
  }

  /**
   * Read the currently configured value for the given key-value pairs type param.
   * 
   * @param connector         The param's connector.
   * @param param             The param whose value should be retrieved.
   * @param forceDefaultValue <code>true</code> to return the default value
   *                          instead of the currently configured one. (NOTE:
   *                          used when the configuration dialog for the selected
   *                          connector needs to be reset).
   * @param optionsStorage    OXY options storage used to retrieve the configured value.
   * 
   * @return The value of the given param.
   */
  private static List<Pair<String, String>> getParamValueForKeyValueTable(AIConnector connector,
      KeyValueTableConnectorParam param, boolean forceDefaultValue, WSOptionsStorage optionsStorage) {
    List<Pair<String, String>> items = new ArrayList<>();

    // The default list is copied into a fresh list of fresh pair objects, so the param's default
    // is never shared with the result.
    if (forceDefaultValue) {
      if (param.getDefaultValue() != null) {
        Object defaultCopy = JsonHelper.getInstance().toObject(JsonHelper.getInstance().toJSON(param.getDefaultValue()),
            JsonHelper.getInstance().constructCollectionType(List.class, Pair.class));
        if (defaultCopy instanceof List) {
          items.addAll((List<Pair<String, String>>) defaultCopy);
        }
      }
    } else {
      // Values are stored as a JSON array of pairs. When nothing is stored, the default serialized
      // to JSON is parsed instead, or an empty string when there is no default.
      String stringValues = optionsStorage.getOption(computeOptionIdentifier(connector, param),
          param.getDefaultValue() != null ? JsonHelper.getInstance().toJSON(param.getDefaultValue()) : "");
      Object value = JsonHelper.getInstance().toObject(stringValues,
          JsonHelper.getInstance().constructCollectionType(List.class, Pair.class));
      // Anything that does not parse to a List leaves the result empty, not null.
      if (value instanceof List) {
        items.addAll((List<Pair<String, String>>) value);
      }
    }
    
    return items;
  }

  /**
   * Read the currently configured value for the given password text-field param.
   * 
   * @param connector         The param's connector.
   * @param param             The param whose value should be retrieved.
   * @param forceDefaultValue <code>true</code> to return the default value
   *                          instead of the currently configured one. (NOTE:
   *                          used when the configuration dialog for the selected
   *                          connector needs to be reset).
   * @param optionsStorage    OXY options storage used to retrieve the configured value.
   * 
   * @return The value of the given param.
   */
  private static String getParamValueForPasswordTextField(AIConnector connector,
      PasswordTextFieldConnectorParam param, boolean forceDefaultValue,
      WSOptionsStorage optionsStorage) {
    // A null default is treated as an empty string.
    String defaultValue = param.getDefaultValue() != null ? param.getDefaultValue() : "";
    // The stored value is encrypted. The fallback is the encrypted default, so decrypting it
    // yields the plain default when nothing is stored.
    return forceDefaultValue ? defaultValue
        : SecurityHelper.getInstance().decryptText(optionsStorage.getOption(
            computeOptionIdentifier(connector, param),
            SecurityHelper.getInstance().encryptText(defaultValue)));
  }

  /**
   * Read the currently configured value for the given check box  param.
   * 
   * @param connector         The param's connector.
   * @param param             The param whose value should be retrieved.
   * @param forceDefaultValue <code>true</code> to return the default value
   *                          instead of the currently configured one. (NOTE:
   *                          used when the configuration dialog for the selected
   *                          connector needs to be reset).
   * @param optionsStorage    OXY options storage used to retrieve the configured value.
   * 
   * @return The value of the given param.
   */
  private static Object getParamValueForCheckBox(AIConnector connector, CheckBoxConnectorParam param,
      boolean forceDefaultValue, WSOptionsStorage optionsStorage) {
    Object toReturn;
    // The stored text counts as true only when it equals "true", ignoring case. Any other text
    // gives false.
    toReturn = forceDefaultValue ? param.getDefaultValue().booleanValue()
        : Boolean.parseBoolean(optionsStorage.getOption(
            computeOptionIdentifier(connector, param),
            String.valueOf(param.getDefaultValue())));
    return toReturn;
  }

  /**
   * Read the currently configured value for the given combo box param.
   * 
   * @param connector         The param's connector.
   * @param param             The param whose value should be retrieved.
   * @param forceDefaultValue <code>true</code> to return the default value
   *                          instead of the currently configured one. (NOTE:
   *                          used when the configuration dialog for the selected
   *                          connector needs to be reset).
   * @param optionsStorage    OXY options storage used to retrieve the configured value.
   * 
   * @return The value of the given param.
   */
  private static Object getParamValueForComboBox(AIConnector connector, FieldConnectorParamBase param,
      boolean forceDefaultValue, WSOptionsStorage optionsStorage) {
    Object toReturn;
    // A null default becomes an empty string, so the result is never null when storage returns the
    // fallback.
    String defaultValue = param.getDefaultValue() != null ? param.getDefaultValue() : "";
  
    toReturn = forceDefaultValue ? defaultValue
        : optionsStorage.getOption(computeOptionIdentifier(connector, param), defaultValue);
    return toReturn;
  }

  /**
   * Read the currently configured model for the given models combo box param.
   * 
   * @param connector         The param's connector.
   * @param param             The param whose value should be retrieved.
   * @param forceDefaultValue <code>true</code> to return the default value
   *                          instead of the currently configured one. (NOTE:
   *                          used when the configuration dialog for the selected
   *                          connector needs to be reset).
   * @param optionsStorage    OXY options storage used to retrieve the configured value.
   * 
   * @return The value of the given param.
   */
  private static ModelDescriptor getParamValueForModelComboBox(AIConnector connector, ModelsComboConnectorParam param,
      boolean forceDefaultValue, WSOptionsStorage optionsStorage) {
    String defaultValue = param.getDefaultValue() != null ? param.getDefaultValue() : "";
  
    String optionValue = forceDefaultValue ? defaultValue
        : optionsStorage.getOption(computeOptionIdentifier(connector, param), defaultValue);
    
    // Retrieve the available models
    Map<String, List<ModelDescriptor>> availableEngines = EnginesManagerProvider.getInstance().getEnginesManager().getAvailableEngines();
    
    // Searches every engine's models for an exact id match. An unknown id still yields a
    // descriptor built from the raw option value instead of null.
    return availableEngines.values().stream()
        .flatMap(Collection::stream)
        .filter(descriptor -> descriptor.getId().equals(optionValue))
        .findFirst()
        .orElse(new ModelDescriptor(optionValue, optionValue, null));
  }


  /**
   * Read the currently configured value for the given text-field param.
   * 
   * @param connector         The param's connector.
   * @param param             The param whose value should be retrieved.
   * @param forceDefaultValue <code>true</code> to return the default value
   *                          instead of the currently configured one. (NOTE:
   *                          used when the configuration dialog for the selected
   *                          connector needs to be reset).
   * @param optionsStorage    OXY options storage used to retrieve the configured value.
   * 
   * @return The value of the given param.
   */
  private static String getParamValueForTextField(AIConnector connector, TextFieldConnectorParam param,
      boolean forceDefaultValue, WSOptionsStorage optionsStorage) {
    // A null default becomes an empty string, which is also the fallback when nothing is stored.
    String defaultValue = param.getDefaultValue() != null ? param.getDefaultValue() : "";
    return forceDefaultValue ?  defaultValue
        : optionsStorage.getOption(computeOptionIdentifier(connector, param), defaultValue);
  }
}
