/*
 * Shows each action type in a list or combo box as a translated label with a translated tooltip.
 * The wrapped renderer builds the base cell first, and this class then replaces its text. A type
 * with no translation falls back to its enum constant name and logs a warning.
 */
package com.valtevik.positron.plugin.recordexamples;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.recordexamples.PositronActionDetails.PositronActionType;
import com.valtevik.positron.plugin.ui.ApplicationListCellRendererWrapper;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renderer for the combobox.
 * 
 *
 */
public class ActionTypeComboBoxRenderer extends ApplicationListCellRendererWrapper {

  /**
   * Plugin translator.
   */
  private static final Translator TRANSLATOR = Translator.getInstance();

  /**
   * Logger.
   */
  private static final Logger logger = LoggerFactory.getLogger(ActionTypeComboBoxRenderer.class.getName());

  /**
   * Constructor.
   * 
   * @param wrappedRenderer Wrapped renderer.
   */
  public ActionTypeComboBoxRenderer(ListCellRenderer wrappedRenderer) {
    super(wrappedRenderer);
  }

  /**
   * @see com.valtevik.positron.plugin.ui.ApplicationListCellRendererWrapper#getListCellRendererComponent(javax.swing.JList,
   *      java.lang.Object, int, boolean, boolean)
   */
  @Override
  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    // The cast requires the wrapped renderer to return a JLabel; any other component type throws
    // ClassCastException.
    JLabel component = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    // Every rendered value must be a PositronActionType, because both helpers switch on it and a
    // switch cannot take null.
    PositronActionType actionType = (PositronActionType) value;
    // Text and tooltip are set after the wrapped renderer runs, so they replace whatever that
    // renderer put on the label.
    component.setText(getDisplayName(actionType));
    component.setToolTipText(getToolTip(actionType));
    return component;
  }

  /**
   * Get action type tool tip.
   * 
   * @param actionType Action type.
   * 
   * @return The tool tip.
   */
  private String getToolTip(PositronActionType actionType) {
    // Each known type maps to its own translation key; the key suffix "_Tooltip" keeps these apart
    // from the label keys.
    switch (actionType) {
      case REPLACE_CONTENT:
        return TRANSLATOR.getTranslation("Replace_Content_Tooltip");
      case INSERT_CONTENT:
        return TRANSLATOR.getTranslation("Insert_Content_Tooltip");
      // This branch runs only for a constant added to the enum later; such a constant FOO would
      // show the tooltip "FOO".
      default:
        logger.warn("A different action type was supplied that the expected ones for tool tip text");
        return actionType.name();
    }
  }

  /**
   * Get action type display name.
   * 
   * @param actionType Action type.
   * 
   * @return The display name.
   */
  private String getDisplayName(PositronActionType actionType) {
    // Uses the same cases as getToolTip but with "_Label" keys, so a new type must be added to
    // both switches.
    switch (actionType) {
      case REPLACE_CONTENT:
        return TRANSLATOR.getTranslation("Replace_Content_Label");
      case INSERT_CONTENT:
        return TRANSLATOR.getTranslation("Insert_Content_Label");
      default:
        logger.warn("A different action type was supplied that the expected ones");
        return actionType.name();
    }
  }
}
