/*
 * Collects values for an action's parameters through a modal SWT dialog, then saves them and
 * either runs the action or records it as recently used. configureAction passes an empty map to
 * ParamDialog; as the dialog builds its widgets, buildParamUI puts one LinkedHashSet per parameter
 * name into that shared map, pre-filled from the options storage, and each widget listener edits
 * its set in place. Once the dialog closes with OK, configureAction reads the same map, so nothing
 * is copied out of the widgets. The choice type picks the control: an editable combo, radio
 * buttons in a per-parameter panel, or check boxes for any other type.
 */
package com.valtevik.positron.eclipse.actions;

import com.valtevik.positron.actions.ParamExpanderUIInterface;
import com.valtevik.positron.actions.RecentlyUsedActionsOptionsStorageUtil;
import com.valtevik.positron.core.actions.ParamsExpander;
import com.valtevik.positron.core.actions.PositronActionConfigurationResult;
import com.valtevik.positron.core.actions.types.PositronAIActionBase;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.eclipse.utils.ComboWithViewer;
import com.valtevik.positron.eclipse.utils.SWTUtils;
import com.valtevik.positron.eclipse.utils.StringLabelProvider;
import com.valtevik.positron.utilities.json.ActionParam;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * SWT implementation for populating parameters of an action.
 */
public class ECParamExpanderUI implements ParamExpanderUIInterface {
  
  /**
   * Being synchronized, overlapping calls on one instance run one after another. The result stays
   * CANCELLED unless the dialog closes with OK.
   */
  @Override
  public synchronized PositronActionConfigurationResult configureAction(PositronAIActionBase action, List<ActionParam> actionParams, boolean wasConfigurationStartedByActionExecution) {
    // Keyed by parameter name. The dialog fills and edits these sets while it is open, and on
    // cancel they are simply dropped without being stored.
    Map<String, Set<String>> chosenValsTotal = new HashMap<String, Set<String>>();
    
    // Show dialog
    ParamDialog pd = new ParamDialog(SWTUtils.getShell(), action, actionParams, chosenValsTotal);
    PositronActionConfigurationResult result = PositronActionConfigurationResult.CANCELLED;
    
    // Dialog.open blocks until the dialog closes, so the map holds the final choices when this
    // test runs.
    if (pd.open() == Dialog.OK) {
      result = PositronActionConfigurationResult.DONE;

      ParamsExpander.storeActionParams(action.getActionDetails().getId(), chosenValsTotal);
      // When configuration was opened on its own, the action runs now with the saved values; when
      // it was opened by running the action, the choices are only added to the recently used
      // information.
      if (!wasConfigurationStartedByActionExecution) {
        action.actionPerformed(false);
      } else {
        RecentlyUsedActionsOptionsStorageUtil
            .addToRecentlyUsedInfoAboutActionThatStartsWithConfiguration(
                action.getActionDetails().getId(), chosenValsTotal);
      }
    }
    return result;
  }

  
  /**
   * Two-column grid: each param gets a label in one cell, followed by its combo, one button per
   * alternate value, or a panel holding its radio buttons.
   */
  private class ParamDialog extends Dialog {
    /**
     * The name of the action.
     */
    private String actionName;
    
    /**
     * The ID of the action.
     */
    private String actionID;
    
    /**
     * The list of params.
     */
    private List<ActionParam> actionParams;    
    
    /**
     * All the option chosen by user for all the params.
     */
    private Map<String, Set<String>> chosenValsTotal = new HashMap<>();
    
    /**
     * Constructor.
     * 
     * @param parent Parent shell.
     * @param action The AI Action.
     * @param actionParams All params the user must choose.
     * @param chosenValsTotal The map to store user choice.
     */
    public ParamDialog(final Shell parent, PositronAIActionBase action, 
                       List<ActionParam> actionParams, 
                       Map<String, Set<String>> chosenValsTotal) {
      super(parent);
      this.actionParams = actionParams;
      // The caller's map is kept as the same reference (replacing the field's initial map), which
      // is how configureAction sees what the widgets chose.
      this.chosenValsTotal = chosenValsTotal;
      this.actionName = action.getActionDetails().getShortDescription();
      this.actionID = action.getActionDetails().getId();
    }

    @Override
    protected void configureShell(Shell newShell) {
      newShell.setText(actionName);
      super.configureShell(newShell);
    }

    /**
     * An application modal dialog with the standard shell trim.
     */
    @Override
    protected int getShellStyle() {
      return SWT.APPLICATION_MODAL | SWT.SHELL_TRIM;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
      Composite composite = (Composite) super.createDialogArea(parent);
        
      Group mainPanel = 
          SWTUtils.createGridGroup(
              composite, 
              0, 
              2);
      mainPanel.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
      
      for (ActionParam actionParam : actionParams) {
        // Parameters appear in list order, each taking one row of the two-column grid.
        buildParamUI(mainPanel, actionID, chosenValsTotal, actionParam);
      }
      
      return composite;
    }

    /**
     * A ui for one of the params.
     * 
     * @param mainPanel The panel where to construct.
     * @param actionID The ID of the AI Action.
     * @param chosenValsTotal User chosen values.
     * @param actionParam Param to let the user to customize.
     */
    private void buildParamUI(Composite mainPanel, String actionID, Map<String, Set<String>> chosenValsTotal,
        ActionParam actionParam) {
      // A null value list is treated as empty, so a non-combo parameter then shows only its label.
      String[] vals = actionParam.getAlternateValues();
      if(vals == null) {
        vals = new String[0];
      }
      String[] labels = actionParam.getAlternateValueLabels();
      
      Set<String> chosenVals = new LinkedHashSet<>();
      // The set is registered before any widget is created, because the widget listeners and
      // initial selections write into this same instance.
      chosenValsTotal.put(actionParam.getName(), chosenVals);
      
      Set<String> initialValuesSet = new LinkedHashSet<>();
      // The key is a fixed prefix, the action ID, a separator and the parameter name; several
      // stored values are joined with that same separator. For example, a stored "a###---####b"
      // yields the set {a, b}. A missing option gives "", which leaves no initial values.
      String initialVals = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().getOption("oxygen.positron.plugin." + actionID 
          + "###---####" + actionParam.getName(), "");
      // With no stored values, the defaults apply instead: the combo's first item, or the radio
      // button whose value equals the parameter's default value.
      if (!initialVals.isEmpty()) {
        initialValuesSet.addAll(Arrays.asList(initialVals.split("###---####")));
        chosenVals.addAll(initialValuesSet);
      }
      
      String labelVal = actionParam.getLabel() != null ? actionParam.getLabel() : actionParam.getName();
      SWTUtils.createLabel(mainPanel, labelVal + ":");
      // Create a combo with viewer or a button
      String choiceType = actionParam.getChoiceType();
      if ("editable-combo-choice".equals(choiceType)) {
        createEditableComboBox(mainPanel, vals, chosenVals);        
      } else {
        // The radio buttons of each param get their own parent, so each param forms its own group.
        Composite buttonsParent = mainPanel;
        // SWT groups radio buttons by parent, so a separate vertical panel keeps one parameter's
        // radios from unselecting another's. Check boxes go straight into the grid.
        if ("single-choice".equals(choiceType)) {
          buttonsParent = new Composite(mainPanel, SWT.NONE);
          buttonsParent.setLayout(new RowLayout(SWT.VERTICAL));
        }
        for (int i = 0; i < vals.length; i++) {
          // The label falls back to the value when labels are missing or too short; with values
          // {x, y} and labels {"X"} the buttons read "X" and "y".
          createButton(
              buttonsParent, 
              actionParam, 
              vals[i], 
              labels != null && labels.length > i ? labels[i] : vals[i],
              chosenVals,
              initialValuesSet);
        }
      }
    }

    /**
     * Creates an editable combo box.
     * 
     * @param parent The parent composite.
     * @param vals The values to show in the list.
     * @param chosenVals The chosen value of the combo box.
     */
    private void createEditableComboBox(Composite parent, String[] vals, Set<String> chosenVals) {
      final ComboWithViewer comboBox = new ComboWithViewer(parent, SWT.DROP_DOWN);
      GridData data = new GridData(SWT.FILL, SWT.NONE, true, false);
      data.widthHint = 300;
      // -1 equals SWT.DEFAULT, so the height follows the combo's preferred size.
      data.heightHint = -1;
      comboBox.setLayoutData(data);
      comboBox.getComboViewer().setLabelProvider(new StringLabelProvider());
      comboBox.getComboViewer().setContentProvider(new ArrayContentProvider());
      comboBox.getComboViewer().setInput(vals);
      
      // Only the first stored value is used, since a combo shows one choice.
      Iterator<String> chosenActionsIterator = chosenVals.iterator();
      if (chosenActionsIterator.hasNext()) {
        comboBox.getComboViewer().setSelection(new StructuredSelection (chosenActionsIterator.next()), true);
      } else {
        // Select the first value
        if (comboBox.getItemCount() > 0) {
          // The first item is recorded as well as selected, so pressing OK without touching the
          // combo still yields a value. With no items the set stays empty.
          comboBox.select(0);
          
          chosenVals.clear();
          chosenVals.add(comboBox.getItem(0));
        }
      }
      
      comboBox.getComboViewer().addSelectionChangedListener(new ISelectionChangedListener() {
        @Override
        public void selectionChanged(SelectionChangedEvent event) {
          // Clearing first keeps at most one value in the set.
          chosenVals.clear();
          if (!event.getSelection().isEmpty()) {
            chosenVals.add((String) comboBox.getComboViewer().getStructuredSelection().getFirstElement());            
          }
        }
      });
      
      // Typed text replaces the stored value on every change, so a free-form entry not in the list
      // is kept; emptying the field stores "".
      comboBox.addModifyListener(e -> {
        chosenVals.clear();
        chosenVals.add(comboBox.getText());
      });
    }
    
    private Button createButton(
        Composite parent, 
        ActionParam actionParam, 
        final String value,
        String label,
        final Set<String> chosenVals,
        Set<String> initialValuesSet) {
      final Button button;
      if( "single-choice".equals(actionParam.getChoiceType()) ) {
        button = SWTUtils.createRadioButton(parent, label);
        button.addSelectionListener(new SelectionAdapter() {
          @Override
          public void widgetSelected(SelectionEvent e) {
            // Only the newly selected radio acts; the deselection event of the previous one is
            // ignored, since the selected one replaces the whole set.
            if (button.getSelection()) {
              chosenVals.clear();
              chosenVals.add(value);
            }
          }
        });
      } else {
        button = SWTUtils.createCheckBox(parent, label);
        button.addSelectionListener(new SelectionAdapter() {
          @Override
          public void widgetSelected(SelectionEvent e) {
            // Check boxes add or remove only their own value, so several can be chosen and the set
            // keeps the order in which they were added.
            if(button.getSelection()) {
              chosenVals.add(value);
            } else {
              chosenVals.remove(value);
            }
          }
        });
      }
      
      // A button starts selected if its value was stored, or, for a single-choice parameter with
      // nothing stored, if it equals the parameter's default value. With nothing stored, default
      // "b" and values {a, b}, only "b" starts selected.
      if (initialValuesSet.contains(value) || ("single-choice".equals(actionParam.getChoiceType())
          && initialValuesSet.isEmpty() && value != null && value.equals(actionParam.getValue()))) {
        button.setSelection(true);
        // Button.setSelection does not fire a selection event, so the value has to be added by
        // hand; for stored values it is already present and the set ignores the duplicate.
        chosenVals.add(value);
      }
      return button;
    }
    
    /**
     * The OK button, labelled with the translated "Save_and_execute" text, is the default button,
     * so it is the one that sends DONE back to configureAction.
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
      //Create Execute and Cancel buttons
      createButton(
          parent, 
          IDialogConstants.OK_ID, 
          Translator.getInstance().getTranslation("Save_and_execute"), 
          true);
      
      createButton(
          parent, 
          IDialogConstants.CANCEL_ID, 
          IDialogConstants.CANCEL_LABEL, 
          false);
    }
  }  
}
