package com.valtevik.positron.connector.param;

import com.valtevik.positron.api.connector.dto.Pair;
import com.valtevik.positron.api.connector.param.CheckBoxConnectorParam;
import com.valtevik.positron.api.connector.param.ConnectorParamBase;
import com.valtevik.positron.api.connector.param.FieldConnectorParamBase;
import com.valtevik.positron.api.connector.param.KeyValueTableConnectorParam;
import com.valtevik.positron.api.connector.param.PasswordTextFieldConnectorParam;
import com.valtevik.positron.core.util.PositronOptionsUtil;

import java.util.List;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Deal with {@link ConnectorParamBase}.
 */
public class ConnectorParamUtil {

  /**
   * Private constructor - hide the implicit public one.
   */
  private ConnectorParamUtil() {
  }
  
  /**
   * Get the parameter default value as a String.
   * 
   * @param param The parameter.
   * 
   * @return The computed default value.
   */
  @SuppressWarnings("unchecked")
  public static String getParamDefaultValueAsString(ConnectorParamBase param) {
    // Stays null for any other parameter type, and for a key-value table or password parameter
    // whose default is null.
    String defaultValue = null;
    
    // Only the first matching instanceof check applies, so a type matching several branches takes
    // the earliest one.
    if (param instanceof FieldConnectorParamBase) {
      defaultValue = ((FieldConnectorParamBase)param).getDefaultValue();
    } else if (param instanceof CheckBoxConnectorParam) {
      defaultValue = String.valueOf(((CheckBoxConnectorParam)param).getDefaultValue());
    } else if (param instanceof KeyValueTableConnectorParam) {
      List<Pair<String, String>> value = ((KeyValueTableConnectorParam)param).getDefaultValue();
      if (value != null) {
        defaultValue = PositronOptionsUtil.toStringValue(value);
      }
    } else if (param instanceof PasswordTextFieldConnectorParam) {
      String paramRawDefaultValue = ((PasswordTextFieldConnectorParam) param).getDefaultValue();
      // The password default is encrypted before being returned, so what ends up in preferences is
      // never the plain text.
      if (paramRawDefaultValue != null) {
        // Save the encrypted user input. Preferences should have only encrypted keys.
        defaultValue = PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().encrypt(paramRawDefaultValue);
      }
    }

    return defaultValue;
  }
}
