package com.valtevik.positron.plugin.refactoring;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import com.valtevik.positron.plugin.ui.ApplicationListCellRendererWrapper;
import com.valtevik.positron.utilities.json.AIActionDetails;

/**
 * Renderer for the combobox of the defined actions: shows the action name, with its description
 * as tool tip.
 */
public class PredefinedActionsComboBoxRenderer extends ApplicationListCellRendererWrapper {

  /**
   * Constructor.
   * 
   * @param wrappedRenderer Wrapped renderer.
   */
  public PredefinedActionsComboBoxRenderer(ListCellRenderer wrappedRenderer) {
    super(wrappedRenderer);
  }

  @Override
  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    JLabel component = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    if (value instanceof AIActionDetails) {
      AIActionDetails action = (AIActionDetails) value;
      component.setText(action.getShortDescription());
      component.setToolTipText(action.getDescription());
    }
    return component;
  }
}
