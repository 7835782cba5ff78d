/*
 * Lets the user pick values for an action's params in a borderless modal dialog, then stores the
 * choices and either runs the action or records them as recently used. configureAction calls
 * configureAndStoreChoice, which calls buildParamUI once per param; buildParamUI calls
 * createButton once per alternate value. Each param gets its own value set inside one shared map,
 * and the button actions edit that set in place. Because the dialog is modal, the map is only read
 * after the dialog closes. It is saved only when Save was pressed.
 */
package com.valtevik.positron.actions;

import com.valtevik.positron.core.actions.ParamsExpander;
import com.valtevik.positron.core.actions.PositronActionConfigurationResult;
import com.valtevik.positron.core.actions.types.PositronAIActionBase;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.utilities.json.ActionParam;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.ui.OKCancelDialog;

/**
 * UI for configuring action params.
 * 
 * @see {@link ParamsExpander}.
 */
public class ParamExpanderUi implements ParamExpanderUIInterface {

  @Override
  public PositronActionConfigurationResult configureAction(PositronAIActionBase action, List<ActionParam> actionParams,
      boolean wasConfigurationStartedByActionExecution) {
    String actionId = action.getActionDetails().getId();
    // No invoker button is passed, so the overridden setDialogLocation never moves the dialog
    // here. A null map means the user cancelled.
    Map<String, Set<String>> chosenVals = configureAndStoreChoice(actionId, action.getActionDetails().getShortDescription(), null, actionParams);
    if (chosenVals == null) {
      return PositronActionConfigurationResult.CANCELLED;
    }
    // When the user configured the action directly, the action runs now with the new choices. When
    // configuration was started by running the action, the choices are only recorded in the
    // recently used info.
    if (!wasConfigurationStartedByActionExecution) {
      action.actionPerformed(false);
    } else {
      RecentlyUsedActionsOptionsStorageUtil.addToRecentlyUsedInfoAboutActionThatStartsWithConfiguration(actionId, chosenVals);
    }
    return PositronActionConfigurationResult.DONE;
  }

  /**
   * Shows a borderless modal dialog with one row of choices per param, and stores the choices only
   * when Save is pressed. Cancel or close leaves the stored options unchanged.
   * 
   * @return The chosen values, or <code>null</code> when the dialog was cancelled.
   */
  public static Map<String, Set<String>> configureAndStoreChoice(String actionID, String actionName, Component invokerButton, List<ActionParam> actionParams) {
    // The override repositions the dialog only when an invoker button is on screen, placing it 10
    // pixels below the button's bottom edge.
    OKCancelDialog dlg = new OKCancelDialog((Frame) PluginWorkspaceProvider.getPluginWorkspace().getParentFrame(), actionName, true) {
      protected void setDialogLocation() {
        if (invokerButton != null && invokerButton.isShowing()) {
          // Show under button.
          this.setLocation(invokerButton.getLocationOnScreen().x, invokerButton.getLocationOnScreen().y + invokerButton.getHeight() + 10);
        } 
      };
    };
    dlg.setUndecorated(true);
    dlg.setModal(true);
    dlg.setResizable(false);
    dlg.setOkButtonText(Translator.getInstance().getTranslation("Save"));

    JPanel mainPanel = new JPanel(new GridBagLayout());
    dlg.getContentPane().add(mainPanel, BorderLayout.CENTER);
    
    // Adds a light gray line and 3 pixels of padding around the undecorated dialog.
    JPanel internalCont = (JPanel) dlg.getContentPane().getParent();
    internalCont.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(Color.LIGHT_GRAY),
        BorderFactory.createEmptyBorder(3, 3, 3, 3)));
    
    GridBagConstraints constr = new GridBagConstraints();
    constr.gridx = 0;
    constr.gridy = 0;
    constr.anchor = GridBagConstraints.WEST;
    constr.fill = GridBagConstraints.NONE;
    constr.gridx = 0;
    constr.gridy = 0;
    Insets regularInsets = new Insets(4, 4, 4, 4);
    Insets paramNameInsets = new Insets(4, 15, 4, 4);
    constr.insets = regularInsets;
    
    // The action name spans two grid columns in row 0. Each param row below it starts at column 0
    // with width 1.
    constr.gridwidth = 2;
    JLabel actionNameLabel = new JLabel(actionName);
    // Bold font for the action name.
    actionNameLabel.setFont(actionNameLabel.getFont().deriveFont(Font.BOLD));
    mainPanel.add(actionNameLabel, constr);
    constr.gridy++;
    
    constr.gridwidth = 1;
    Map<String, Set<String>> chosenValsTotal = new HashMap<String, Set<String>>();
    for (ActionParam actionParam : actionParams) {
      buildParamUI(actionID, mainPanel, constr, regularInsets, paramNameInsets, chosenValsTotal, actionParam);
    }
    dlg.pack();
    // Blocks here until the modal dialog is closed, so chosenValsTotal already reflects every
    // button click when the result is read.
    dlg.setVisible(true);
    
    if (dlg.getResult() == OKCancelDialog.RESULT_OK) {
      // Store the new values.
      ParamsExpander.storeActionParams(actionID, chosenValsTotal);
      return chosenValsTotal;
    }
    return null;
  }
  
  /**
   * Build the UI for a single action param.
   * 
   * @param actionID Action reference ID.
   * @param mainPanel Where to put the UI.
   * @param constr Grid bag constraints.
   * @param defaultInsets Controls insets.
   * @param paramNameInsets Param name insets.
   * @param chosenValsTotal Place to put all the chosen values.
   * @param actionParam The action param.
   */
  public static void buildParamUI(
      String actionID, 
      JPanel mainPanel, 
      GridBagConstraints constr, 
      Insets defaultInsets,
      Insets paramNameInsets, 
      Map<String, Set<String>> chosenValsTotal, 
      ActionParam actionParam) {
    // The labels array may be null or shorter than vals. Each missing label falls back to its
    // value, so vals [x, y] with labels [X] shows "X" and "y".
    String[] vals = actionParam.getAlternateValues();
    String[] labels = actionParam.getAlternateValueLabels();
    
    // This set lives in the shared map, so later button clicks update the map directly.
    Set<String> chosenVals = new LinkedHashSet<String>();
    chosenValsTotal.put(actionParam.getName(), chosenVals);
    
    Set<String> initialValuesSet = new LinkedHashSet<String>();
    // Stored values are one string joined with the separator, under a key built from the action ID
    // and param name. For example, "a###---####b" yields {a, b}. An empty string means nothing was
    // stored yet.
    String initialVals = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().getOption("oxygen.positron.plugin." + actionID + "###---####" + actionParam.getName(), "");
    if (!initialVals.isEmpty()) {
      initialValuesSet.addAll(Arrays.asList(initialVals.split("###---####")));
      chosenVals.addAll(initialValuesSet);
    }
    
    // The param label goes in the current column with a 15 pixel left inset. Its value buttons
    // then fill the following columns of the same row.
    constr.insets = paramNameInsets;
    String labelVal = actionParam.getLabel() != null ? actionParam.getLabel() : actionParam.getName();
    mainPanel.add(new JLabel(labelVal + ":"), constr);
    constr.insets = defaultInsets;

    // A shared ButtonGroup makes the radio buttons of a single-choice param mutually exclusive.
    // Other choice types get none, so their checkboxes toggle independently.
    ButtonGroup bg = "single-choice".equals(actionParam.getChoiceType()) ? new ButtonGroup() : null;
    for (int i = 0; i < vals.length; i++) {
      int index = i; 
      AbstractButton button = createButton(
          actionParam, 
          vals[index], 
          labels != null && labels.length > index ? labels[index] : vals[index], 
          chosenVals, 
          initialValuesSet, 
          bg);
      constr.gridx++;
      mainPanel.add(button, constr);
    }
    
    // Moves to the next row and back to column 0 so the next param starts its own line.
    constr.gridy++;
    constr.gridx = 0;
  }

  /**
   * Creates a radio button for "single-choice" params and a checkbox otherwise. Clicking a radio
   * replaces the param's set with its value; clicking a checkbox adds or removes its value. The
   * button starts selected if its value was stored before. For single-choice params with nothing
   * stored, the button matching the param's default value starts selected.
   */
  public static AbstractButton createButton(
      ActionParam actionParam, 
      final String value, 
      String label,
      final Set<String> chosenVals, 
      Set<String> initialValuesSet, 
      ButtonGroup bg) {
    AbstractButton button = null;
    
    if ("single-choice".equals(actionParam.getChoiceType())) {
      button = new JRadioButton(new AbstractAction(label) {
        @Override
        public void actionPerformed(ActionEvent e) {
          chosenVals.clear();
          chosenVals.add(value);
        }
      });
    } else {
      button = new JCheckBox(new AbstractAction(label) {
        @Override
        public void actionPerformed(ActionEvent e) {
          if (((JCheckBox) e.getSource()).isSelected()) {
            chosenVals.add(value);
          } else {
            chosenVals.remove(value);
          }
        }
      });
    }

    if (initialValuesSet.contains(value) 
        || ("single-choice".equals(actionParam.getChoiceType()) && initialValuesSet.isEmpty() && value != null && value.equals(actionParam.getValue()))
      ) {
      // setSelected does not fire the button's action, so the value is added to the set explicitly
      // to match the shown state.
      button.setSelected(true);
      chosenVals.add(value);
    }
    
    if (bg != null) {
      bg.add(button);
    }
    return button;
  }
}
