/*
 * For every connector known to the connectors manager, checks each of its parameters and asks the
 * inherited migration routine to convert the stored option of each password-type parameter.
 * Parameters of other types are left as they are.
 */
package com.valtevik.positron.eclipse.preferences;

import com.valtevik.positron.api.connector.AIConnector;
import com.valtevik.positron.api.connector.param.ConnectorParamBase;
import com.valtevik.positron.api.connector.param.ConnectorParamType;
import com.valtevik.positron.connector.AIConnectorsManager;
import com.valtevik.positron.eclipse.completion.DirectConnectionHelper;

import ro.sync.exml.workspace.api.options.WSOptionsStorage;

/**
 * Migrates the preferences that contain sensitive information to the
 * encrypted format.
 */
public class EncryptedOptionsMigrator extends com.valtevik.positron.plugin.preferences.EncryptedOptionsMigrator {

  /**
   * Constructor.
   * 
   * @param optionsStorage Options storage.
   */
  public EncryptedOptionsMigrator(WSOptionsStorage optionsStorage) {
    super(optionsStorage);
  }

  @Override
  protected void migrateConnectorPasswordOptions() {
    for (AIConnector connector : AIConnectorsManager.getInstance().getConnectors()) {
      for (ConnectorParamBase param: connector.getParametersList()) {
        if (param.getType() == ConnectorParamType.PASSWORD_TEXT_FIELD) {
          // The option key comes from DirectConnectionHelper, so the migration targets the same
          // identifier under which that helper stores the password.
          migrateSimpleOptionIfNeeded(DirectConnectionHelper.computeOptionIdentifier(connector, param));
        }
      }
    }
  }
}
