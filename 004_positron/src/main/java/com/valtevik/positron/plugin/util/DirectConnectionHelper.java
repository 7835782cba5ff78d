package com.valtevik.positron.plugin.util;

import com.valtevik.ai.positron.license.exception.InvalidLicenseException;
import com.valtevik.positron.connector.AIConnectorsManager;
import com.valtevik.positron.api.connector.AIConnector;
import com.valtevik.positron.api.connector.param.ConnectorParamBase;
import com.valtevik.positron.core.util.JsonHelper;
import com.valtevik.positron.core.util.PositronOptionsUtil;
import com.valtevik.positron.plugin.AIPositronInfoProvider;
import com.valtevik.positron.plugin.license.DirectConnectionLicenseManager;
import com.valtevik.positron.api.connector.dto.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.util.editorvars.EditorVariables;

/**
 * Helper class for Direct connection
 *
 */
public final class DirectConnectionHelper {

  /**
   * Private constructor. 
   * */
  private DirectConnectionHelper() {
    // Unsupported Operation.
    throw new UnsupportedOperationException("Instantiation of this helper class is not allowed!");
  }

  /**
   * Get the parameter matching the current engine.
   * @return The parameter matching the current engine.
   * */
  public static ConnectorParamBase getConnectorParamById(AIConnector selectedConnector, String paramId) {
    // Returns null when no parameter has that id.
    return selectedConnector.getParametersList().stream().filter(param -> Objects.equals(param.getId(), paramId))
        .findFirst().orElse(null);
  }

  /**
   * @return The currently selected Direct Connection connector saved in options.
   */
  public static Optional<AIConnector> getSelectedConnector() {
    // Falls back to "open-ai-connector" when no connector id has been saved.
    String selectedConnectorId = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage()
        .getOption("oxygen.positron.plugin.direct.connector", "open-ai-connector");
    
    // Empty when the saved id matches no registered connector.
    Optional<AIConnector> selectedConnectorOpt = AIConnectorsManager.getInstance().getConnectors().stream() //
        .filter(connector -> Objects.equals(selectedConnectorId, connector.getConnectorId()))
        .findFirst(); 
    
    return selectedConnectorOpt;
  }
  
  /**
   * @return <code>true</code> if Direct Connection is used. Direct Connection is used by default in the Enterprise edition.
   */
  public static boolean isDirectConnection() {
    // Direct Connection is determined only by the Enterprise edition flag.
    return AIPositronInfoProvider.getInstance().getInfo().isEnterprise();
  }
  
  /**
   * @return <code>true</code> if a valid direct connection licence exists.
   */
  public static boolean isLicenseForDirectConnectionValid() {
    boolean isLicenesedDirectConnection = true;
    // Only InvalidLicenseException counts as invalid. Any other exception propagates to the
    // caller.
    try {
      DirectConnectionLicenseManager.getInstance().checkDirectConnectionLicense();
    } catch(final InvalidLicenseException e) {
      isLicenesedDirectConnection = false;
    }
    return isLicenesedDirectConnection;
  }

  /**
   * Computes the unique identifier used to save the value for the connector parameter. 
   * @param connector the connector
   * @param param the parameter
   * 
   * @return the unique identifier for the parameter
   */
  public static String computeOptionIdentifier(AIConnector connector, ConnectorParamBase param) {
    // The key combines a fixed prefix, the connector id and the parameter id. This keeps the same
    // parameter id in two connectors stored separately.
    return PositronOptionsUtil.computeOptionIdentifier("oxygen.positron.plugin.direct.connector.param", connector.getConnectorId(), param.getId());
  }
  
  /**
   * Get the parameter value saved in Options.
   * @param connector the connector
   * @param param the parameter
   * @return the parameter value saved in Options.
   * */
  public static Object getOptionValueForParam(AIConnector connector, ConnectorParamBase param, boolean getDefaultValue) {
    // Editor variables are left unexpanded here.
    return getValueForParam(connector, param, getDefaultValue, false);
  }
  
  /**
   * Get the parameter value based on its type. 
   * @param connector the connector
   * @param param the parameter
   * @param getDefaultValue if the default value should be returned
   * @param processEditorVariables if true, then the editor variables in the parameter value are processed and replaced.
   * @return the parameter value based on its type.
   */
  public static Object getValueForParam(AIConnector connector, ConnectorParamBase param, boolean getDefaultValue, boolean processEditorVariables) {
    Object toReturn = null;
    WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
    // With no options storage, the result is null for every type.
    if (optionsStorage != null) {
      switch (param.getType()) {
        case TEXT_FIELD:
          toReturn = getParamValueForTextField(connector, param, getDefaultValue, optionsStorage);
          if (processEditorVariables) {
            // Text field values are always Strings, so the cast holds.
            toReturn = EditorVariables.expandEditorVariables((String) toReturn, null);
          }
          break;
        case COMBO_BOX:
          toReturn = getParamValueForComboBox(connector, param, getDefaultValue, optionsStorage);
          if (processEditorVariables) {
            toReturn = EditorVariables.expandEditorVariables((String) toReturn, null);
          }
          break;
        case CHECK_BOX:
          // Check box values are Booleans and never go through editor variable expansion.
          toReturn = getParamValueForCheckBox(connector, param, getDefaultValue, optionsStorage);
          break;
        case PASSWORD_TEXT_FIELD:
          toReturn = getParamValueForPasswordTextField(connector, param, getDefaultValue, optionsStorage);
          // The password is decrypted first and then expanded, so variables in the stored secret
          // are resolved too.
          if (processEditorVariables) {
            toReturn = EditorVariables.expandEditorVariables((String) toReturn, null);
          }
          break;
        case KEY_VALUE_TABLE:
          List<Pair<String, String>> paramValueList = getParamValueForKeyValueTable(connector, param, getDefaultValue, optionsStorage);
          if (processEditorVariables) {
            // Only the values are expanded; keys stay literal. The pairs are edited in place,
            // which is safe because the list was just built from JSON.
            for (int i = 0; i < paramValueList.size(); i++) {
              Pair<String, String> pair = paramValueList.get(i);
              pair.setSecond(EditorVariables.expandEditorVariables((String) pair.getSecond(), null));
            }
          }
          toReturn = paramValueList;
          break;
        // Any other parameter type yields null.
        default:
          // nothing...
          break;
      }
    }
    
    return toReturn;
  }

  /**
   * Gets the parameters of type KEY_VALUE_TABLE
   * 
   * @param connector the connector
   * @param param the parameter
   * @param getDefaultValue if the default value should be returned
   * @param optionsStorage the options storage
   * @return the parameters of type KEY_VALUE_TABLE depending on the <code>getDefaultValue</code>
   */
  private static List<Pair<String, String>> getParamValueForKeyValueTable(AIConnector connector, ConnectorParamBase param, boolean getDefaultValue, WSOptionsStorage optionsStorage) {
    List<Pair<String, String>> items = new ArrayList<>();
    // The table is stored as a JSON list of pairs. The default value is turned into text and
    // parsed the same way.
    Object value = JsonHelper.getInstance().toObject(getDefaultValue ? String.valueOf(param.getDefaultValue())
        : optionsStorage.getOption(DirectConnectionHelper.computeOptionIdentifier(connector, param),
            String.valueOf(param.getDefaultValue())),
        JsonHelper.getInstance().constructCollectionType(List.class, Pair.class));

    // Anything that does not parse to a list yields an empty list, never null.
    if (value != null && value instanceof List) {
      items.addAll((List<Pair<String, String>>) value);
    }
    
    return items;
  }

  /**
   * Gets the parameters of type PASSWORD_TEXT_FIELD
   * 
   * @param connector the connector
   * @param param the parameter
   * @param getDefaultValue if the default value should be returned
   * @param optionsStorage the options storage
   * @return the parameters of type PASSWORD_TEXT_FIELD depending on the <code>getDefaultValue</code>
   */
  private static String getParamValueForPasswordTextField(AIConnector connector, ConnectorParamBase param, boolean getDefaultValue, WSOptionsStorage optionsStorage) {
    // A null default becomes the empty string.
    String defaultValue = String.valueOf(param.getDefaultValue() != null ? param.getDefaultValue() : "");
    // Stored passwords are encrypted. The fallback is the encrypted default, so decryption yields
    // the default when nothing is stored.
    return getDefaultValue ? defaultValue : SecurityHelper.getInstance().decryptText(optionsStorage.getOption(DirectConnectionHelper.computeOptionIdentifier(connector, param),
        SecurityHelper.getInstance().encryptText(defaultValue))); 
  }

  /**
   * Gets the parameters of type CHECK_BOX
   * 
   * @param connector the connector
   * @param param the parameter
   * @param getDefaultValue if the default value should be returned
   * @param optionsStorage the options storage
   * @return the parameters of type CHECK_BOX depending on the <code>getDefaultValue</code>
   */
  private static Object getParamValueForCheckBox(AIConnector connector, ConnectorParamBase param, boolean getDefaultValue, WSOptionsStorage optionsStorage) {
    // When getDefaultValue is true, the parameter's default must be a non-null Boolean. A stored
    // text other than "true" (ignoring case) reads as false.
    Object toReturn = getDefaultValue ? (boolean) param.getDefaultValue()
        : Boolean.parseBoolean(
            optionsStorage.getOption(DirectConnectionHelper.computeOptionIdentifier(connector, param), String.valueOf(param.getDefaultValue())));
    return toReturn;
  }

  /**
   * Gets the parameters of type COMBO_BOX
   * 
   * @param connector the connector
   * @param param the parameter
   * @param getDefaultValue if the default value should be returned
   * @param optionsStorage the options storage
   * @return the parameters of type COMBO_BOX depending on the <code>getDefaultValue</code>
   */
  private static Object getParamValueForComboBox(AIConnector connector, ConnectorParamBase param, boolean getDefaultValue, WSOptionsStorage optionsStorage) {
    // String.valueOf turns a non-String default into its text form.
    String defaultValue = String.valueOf(param.getDefaultValue() != null ? param.getDefaultValue() : "");
    Object toReturn = getDefaultValue ? defaultValue
        : optionsStorage.getOption(DirectConnectionHelper.computeOptionIdentifier(connector, param), defaultValue);
    return toReturn;
  }

  /**
   * Gets the parameters of type TEXT_FIELD
   * 
   * @param connector the connector
   * @param param the parameter
   * @param getDefaultValue if the default value should be returned
   * @param optionsStorage the options storage
   * @return the parameters of type TEXT_FIELD depending on the <code>getDefaultValue</code>
   */
  private static String getParamValueForTextField(AIConnector connector, ConnectorParamBase param, boolean getDefaultValue, WSOptionsStorage optionsStorage) {
    // The default must be a String or null. Any other type fails the cast.
    String defaultValue = param.getDefaultValue() != null ? (String) param.getDefaultValue() : ""; 
    return getDefaultValue ? defaultValue
        : optionsStorage.getOption(DirectConnectionHelper.computeOptionIdentifier(connector, param), defaultValue);
  }
}
