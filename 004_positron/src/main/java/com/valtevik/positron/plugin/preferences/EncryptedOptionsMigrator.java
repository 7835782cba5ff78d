package com.valtevik.positron.plugin.preferences;

import com.valtevik.positron.plugin.util.SecurityHelper;

import ro.sync.exml.workspace.api.options.WSOptionsStorage;

/**
 * Migrates the options that contain sensitive information to the encrypted format, once.
 */
public abstract class EncryptedOptionsMigrator {

  /**
   * Option set once the migration has been done.
   */
  static final String MIGRATED_OPTION = "oxygen.positron.plugin.encrypted.options.migrated";

  /**
   * Options storage.
   */
  protected final WSOptionsStorage optionsStorage;

  /**
   * Constructor.
   * 
   * @param optionsStorage Options storage.
   */
  protected EncryptedOptionsMigrator(WSOptionsStorage optionsStorage) {
    this.optionsStorage = optionsStorage;
  }

  /**
   * Migrate the sensitive options, unless they were already migrated.
   */
  public void migrateIfNeeded() {
    if (!Boolean.parseBoolean(optionsStorage.getOption(MIGRATED_OPTION, "false"))) {
      migrateConnectorPasswordOptions();
      optionsStorage.setOption(MIGRATED_OPTION, "true");
    }
  }

  /**
   * Migrate the password options of the connectors.
   */
  protected abstract void migrateConnectorPasswordOptions();

  /**
   * Encrypt the value of an option, when it is set and not already encrypted.
   * 
   * @param optionKey The option key.
   */
  protected void migrateSimpleOptionIfNeeded(String optionKey) {
    String value = optionsStorage.getOption(optionKey, null);
    if (value != null && !value.isEmpty() && SecurityHelper.getInstance().decryptText(value) == null) {
      optionsStorage.setOption(optionKey, SecurityHelper.getInstance().encryptText(value));
    }
  }
}
