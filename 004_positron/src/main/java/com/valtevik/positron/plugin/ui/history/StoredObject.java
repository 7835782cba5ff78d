package com.valtevik.positron.plugin.ui.history;

/**
 * An object kept in a history list and presented in the history menu.
 */
public interface StoredObject {

  /**
   * @return The name shown in the history menu.
   */
  String getName();

  /**
   * @return The description shown as tooltip.
   */
  String getDescription();
}
