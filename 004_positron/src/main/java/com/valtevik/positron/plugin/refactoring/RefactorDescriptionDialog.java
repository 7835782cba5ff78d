package com.valtevik.positron.plugin.refactoring;

import com.google.common.annotations.VisibleForTesting;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.completion.CompletionActionsManager;
import com.valtevik.positron.plugin.ui.TextAreaWithPlaceHolder;
import com.valtevik.positron.plugin.util.DirectConnectionHelper;
import com.valtevik.positron.utilities.json.AIActionDetails;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.ui.OKCancelDialog;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * Dialog for entering and editing the refactoring description.
 */
public class RefactorDescriptionDialog extends OKCancelDialog {

  /**
   * Compute a default radio button size.
   */
  private static final JRadioButton DEFAULT_RADIO_BUTTON = new JRadioButton();

  /**
   * Width of a radio button with no text, used as a left inset so the combo, the details label and
   * the text area line up with the radio button labels.
   */
  private static final int DEFAULT_RADIO_WIDTH = DEFAULT_RADIO_BUTTON.getPreferredSize().width;

  /**
   * Translator for UI messages.
   */
  private static final Translator TRANSLATOR = Translator.getInstance();

  /**
   * Preferred size of the scroll pane around the description area; the minimum below lets the
   * dialog shrink while keeping a few lines visible.
   */
  private static final int DESCRIPTION_AREA_PREFERRED_WIDTH = 475;
  private static final int DESCRIPTION_AREA_PREFERRED_HEIGHT = 150;
  
  private static final int DESCRIPTION_AREA_MINIMUM_WIDTH = 50;
  private static final int DESCRIPTION_AREA_MINIMUM_HEIGHT = 70;
  /**
   * Text area used to enter the description
   */
  private JTextArea promptDescriptionArea;
  /**
   * The user decision
   */
  private ActionUsage userDecision;

  /**
   * The combo box containing the list of predefined actions 
   */
  private JComboBox<AIActionDetails> predefinedActionsComboBox;
  /**
   * The label displaying the cost information.
   */
  private JLabel costInfoLabel;
  /**
   * The label displaying info about files with unknown extension.
   */
  private JLabel unknownExtensionInfoLabel;
  /**
   * The class used for retrieving details about an predefined action eventually
   * selected by the user.
   */
  private CompletionActionsManager completionActionsManager;

  /**
   * The single instance of the dialog.
   */
  private static RefactorDescriptionDialog instance;
  /**
   * Class used to compute the refactoring cost.
   */
  private RefactoringCostProvider refactorCostProvider;

  /**
   * @return the singleton instance.
   */
  public static RefactorDescriptionDialog getInstance() {
    // Lazily created and reused, so the combo contents, the typed description and the user
    // decision carry over between invocations.
    if (instance == null) {
      instance = new RefactorDescriptionDialog();
    }

    return instance;
  }

  /**
   * Private constructor. 
   */
  private RefactorDescriptionDialog() {
    // With no plugin workspace the dialog has no parent frame. The last argument makes the dialog
    // modal.
    super(
        PluginWorkspaceProvider.getPluginWorkspace() != null ?
        (JFrame) PluginWorkspaceProvider.getPluginWorkspace().getParentFrame() : null,
        TRANSLATOR.getTranslation("Refactor_Title"), 
        true);

    setOkButtonText(TRANSLATOR.getTranslation("Refactor_Preview_Button"));

    setResizable(true);

    getContentPane().add(createMainPanel());
  }

  /**
   * Creates the panel containing the two radio buttons
   *
   * @param mainPanel The main panel used for repaint.
   * 
   * @return The panel.
   */
  private JPanel createRadioButtonsPanel(JPanel mainPanel) {
    JPanel radioButtonsPanel = new JPanel(new GridBagLayout());

    // First radio button and label
    final JRadioButton usePredefinedPromptRadioBtn = new JRadioButton(
        TRANSLATOR.getTranslation("Refactor_Using_Predefined_Action") + ":");

    GridBagConstraints gbc = new GridBagConstraints();

    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 1;

    gbc.anchor = GridBagConstraints.WEST;
    radioButtonsPanel.add(usePredefinedPromptRadioBtn, gbc);

    // The combo box for selecting the predefined prompt
    predefinedActionsComboBox = OxygenUIComponentsFactory.createComboBox(
        new DefaultComboBoxModel<>());
    predefinedActionsComboBox.setRenderer(
        new  PredefinedActionsComboBoxRenderer(predefinedActionsComboBox.getRenderer()));

    // Focusing the combo switches to the predefined action option.
    predefinedActionsComboBox.addFocusListener(
        new FocusAdapter() {
          @Override
          public void focusGained(FocusEvent e) {
            // Select the first radio button
            if (!usePredefinedPromptRadioBtn.isSelected()) {
              usePredefinedPromptRadioBtn.setSelected(true);
            }
          }
        }
        );

    predefinedActionsComboBox.addActionListener(
        new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            // The provider is only set by showDialog, so no cost is computed while the dialog is
            // being built.
            if (refactorCostProvider != null) {
              updateCostInfoMessage(
                  refactorCostProvider.getRefactoringCostForAction(getSelectedPredefinedAction())
                  );
            }
            
            mainPanel.repaint();
          }
        }
        );
    gbc.gridy ++;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    // The top gap is 5 pixels minus the radio button's own bottom inset, so the visible space
    // under the radio label stays about 5 pixels.
    gbc.insets.top = 5 - DEFAULT_RADIO_BUTTON.getInsets().bottom;
    gbc.insets.left = DEFAULT_RADIO_WIDTH;
    radioButtonsPanel.add(predefinedActionsComboBox, gbc);

    // The second radio button
    final JRadioButton useCustomActionRadioBtn = new JRadioButton(
        TRANSLATOR.getTranslation("Refactor_Using_Custom_Action"));
    gbc.gridy ++;
    gbc.gridx = 0;
    // This grid width and the left inset set on the next rows also apply to the text area row
    // below.
    gbc.gridwidth =2;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets.top = 11; //The default insets
    gbc.insets.left = 0;
    gbc.weightx = 1;
    radioButtonsPanel.add(useCustomActionRadioBtn, gbc);

    gbc.gridy ++;
    gbc.insets.top = 5 - DEFAULT_RADIO_BUTTON.getInsets().bottom;
    gbc.insets.left = DEFAULT_RADIO_WIDTH;
    JLabel extraInstructionsLabel = new JLabel(TRANSLATOR.getTranslation("Refactor_Using_Custom_Action_Details"));
    radioButtonsPanel.add(extraInstructionsLabel, gbc);

    gbc.gridy ++;
    gbc.weightx = 1;
    gbc.weighty = 1;
    gbc.fill = GridBagConstraints.BOTH;
    // The left inset is still the radio width, so the text area is indented under the custom
    // option.
    gbc.insets.top = 5; //The default insets

    // The text area
    String placeholder = TRANSLATOR.getTranslation("Short_Example") + ": " + TRANSLATOR.getTranslation("Instructions_dialog_example");
    promptDescriptionArea = new TextAreaWithPlaceHolder(placeholder);

    promptDescriptionArea.setLineWrap(true);
    promptDescriptionArea.setWrapStyleWord(true);

    // Repaint the dialog on each key press.
    promptDescriptionArea.addKeyListener(
        new KeyAdapter() {
          @Override
          public void keyPressed(KeyEvent e) {
            super.keyPressed(e);
            RefactorDescriptionDialog.this.repaint();
          }
        }
        );

    JScrollPane scrollPane = OxygenUIComponentsFactory.createScrollPane(promptDescriptionArea, 
        ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setPreferredSize(new Dimension(DESCRIPTION_AREA_PREFERRED_WIDTH, DESCRIPTION_AREA_PREFERRED_HEIGHT));
    scrollPane.setMinimumSize(new Dimension(DESCRIPTION_AREA_MINIMUM_WIDTH, DESCRIPTION_AREA_MINIMUM_HEIGHT));
    radioButtonsPanel.add(scrollPane, gbc);

    // A focus listener for the scroll pane and the text area.
    FocusListener actionFieldsFocusListener = new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        // Select this option.
        if(!useCustomActionRadioBtn.isSelected()) {
          useCustomActionRadioBtn.setSelected(true);
        }
      }

    };
    // Both the scroll pane and the text area listen, so focusing either one selects the custom
    // option.
    scrollPane.addFocusListener(actionFieldsFocusListener);
    promptDescriptionArea.addFocusListener(actionFieldsFocusListener);

    // Put them in a button group
    ButtonGroup group = new ButtonGroup();
    group.add(useCustomActionRadioBtn);
    group.add(usePredefinedPromptRadioBtn);

    // A common listener
    ItemListener itemListener = (e) -> {
      if (e.getStateChange() == ItemEvent.SELECTED) {
        Object eventSource = e.getSource();
        if (eventSource == useCustomActionRadioBtn) {
          userDecision = ActionUsage.USE_CUSTOM_ACTION;
        } else if (eventSource == usePredefinedPromptRadioBtn) {
          userDecision = ActionUsage.USE_DEFINED_ACTION;
        }
        if (refactorCostProvider != null) {
          updateCostInfoMessage(refactorCostProvider.getRefactoringCostForAction(getActionToExecute()));
        }
        
        mainPanel.repaint();
      }
    };

    // Assign it to the radio buttons
    useCustomActionRadioBtn.addItemListener(itemListener);
    usePredefinedPromptRadioBtn.addItemListener(itemListener);

    // And by default USE_DEFINED_ACTION
    usePredefinedPromptRadioBtn.setSelected(true);

    return radioButtonsPanel;
  }

  /**
   * @return The action selected by the user in the combo.
   */
  public AIActionDetails getSelectedPredefinedAction() {
    // Null when the combo is empty.
    return (AIActionDetails) predefinedActionsComboBox.getSelectedItem();
  }

  /**
   * Creates main panel.
   */
  private JPanel createMainPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 1;
    gbc.weighty = 0;
    gbc.fill = GridBagConstraints.BOTH;

    gbc.anchor = GridBagConstraints.WEST;

    // Components
    // Label with general message
    String message = TRANSLATOR.getTranslation("Refactor_Instructions");
    JComponent multiLineLabel = OxygenUIComponentsFactory.createMultilineLabel(
        message + ".", false);
    multiLineLabel.setBorder(BorderFactory.createEmptyBorder());
    panel.add(multiLineLabel, gbc);

    gbc.gridy ++;
    gbc.weighty = 1;
    gbc.insets.top = 7;
    // The main panel is passed in so the selection listeners can repaint the whole panel.
    panel.add(createRadioButtonsPanel(panel), gbc);

    costInfoLabel = new JLabel();
    // Weight goes back to 0, so the radio buttons panel takes all the extra vertical space.
    gbc.weighty = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets.top = 11;
    gbc.gridy ++;
    panel.add(costInfoLabel, gbc);

    unknownExtensionInfoLabel = new JLabel();
    gbc.gridy ++;
    gbc.insets.top = 7;
    // The bottom inset is set only on the last row.
    gbc.insets.bottom = 11;
    panel.add(unknownExtensionInfoLabel, gbc);

    return panel;
  }

  /**
   * Method that updates the cost info label with the refactoring cost
   *
   * @param updateRefactoringCost The refactoring info.
   */
  private void updateCostInfoMessage(RefactoringCost updateRefactoringCost) {
    // No update for direct connection.
    if(DirectConnectionHelper.isDirectConnection()) {
      // With a direct connection, no cost is shown and both labels are cleared.
      costInfoLabel.setText("");
      unknownExtensionInfoLabel.setText("");
    } else {
      
      // Argument order for the message: {0} is the number of files, {1} is the cost.
      Object[] info = new Object[]{updateRefactoringCost.getNoOfFilesToRefactor(), updateRefactoringCost.getCost()};
  
      String lastInfoMessage = MessageFormat.format(TRANSLATOR.getTranslation("Refactor_Cost"), info);
      costInfoLabel.setText(lastInfoMessage);
  
      // Cleared first, so a message from an earlier selection does not remain when there are no
      // files with unknown extensions.
      unknownExtensionInfoLabel.setText("");
      boolean thereAreFilesWithUnknownExtensions = updateRefactoringCost.getUnknownResourcesProperties()
          .getNrOfFilesWithUnknownExtensions() > 0;
      if(thereAreFilesWithUnknownExtensions) {
        String extensionInfo = MessageFormat.format(TRANSLATOR.getTranslation("Refactor_Unknown_Extension"),
            updateRefactoringCost.getUnknownResourcesProperties()
            .getNrOfFilesWithUnknownExtensions());
        unknownExtensionInfoLabel.setText(extensionInfo);
      }
    }

  }

  /**
   * Displays the dialog with the given predefined actions. If at the last invocation the set
   * of actions was different a new set will be populated in the combo box.
   *
   * @param completionActions The pre-defined actions to insert.
   * @param refactorCostProvider Used to compute the refactoring cost.
   * @param completionActionsManager Used to retrieve details about the actions.
   * 
   * @return 
   *          One of {@link #OK} or {@link #CANCEL}
   */
  public int showDialog(
      List<AIActionDetails> completionActions, 
      RefactoringCostProvider refactorCostProvider,
      CompletionActionsManager completionActionsManager) {

    // Both are replaced on every call, so cost updates use the current invocation's provider.
    this.refactorCostProvider = refactorCostProvider;
    this.completionActionsManager = completionActionsManager;

    // Compute the set of actions currently in the combo box
    List<AIActionDetails> comboActions = new ArrayList<>();
    int itemCount = predefinedActionsComboBox.getItemCount();
    for (int i = 0; i < itemCount; i++) {
      comboActions.add(predefinedActionsComboBox.getItemAt(i));
    }

    // Repopulate the combo box with the new set of actions, if necessary.
    if (!areTheSameActions(completionActions, comboActions)) {
      repopulateActionsCombo(completionActions);
    }
    updateCostInfoMessage(refactorCostProvider.getRefactoringCostForAction(getActionToExecute()));

    // Pack the dialog.
    pack();

    // After packing, the preferred size becomes the minimum, so the dialog can grow but never
    // shrink below its layout.
    setMinimumSize(getPreferredSize());

    // Focus the appropriate input field according to user's current decision.
    if(userDecision == ActionUsage.USE_CUSTOM_ACTION) {
      promptDescriptionArea.requestFocusInWindow();
      promptDescriptionArea.selectAll();
    }

    // The dialog is modal, so this blocks until it is closed.
    setVisible(true);

    return getResult();
  }

  /**
   * Repopulates the contents of the actions combo box with the new actions specified.
   * 
   * @param completionActions The new actions to display.
   */
  private void repopulateActionsCombo(List<AIActionDetails> completionActions) {
    // Save the selected item's previous selection
    AIActionDetails prevSelItem = (AIActionDetails) predefinedActionsComboBox.getSelectedItem();

    // Removing and adding items can change the selection, which fires the action listener and
    // recomputes the cost.
    predefinedActionsComboBox.removeAllItems();

    // Repopulate the combo box.
    completionActions.forEach(
        (actionDetails) -> predefinedActionsComboBox.addItem(actionDetails)
        );

    if (prevSelItem != null) {
      // The previous action is selected again only if an equal item is among the new actions.
      // Otherwise the combo keeps the selection it got while being filled.
      predefinedActionsComboBox.setSelectedItem(prevSelItem);
    }
  }

  /**
   * Compares two lists of actions and returns true if they contain the exact same elements; false otherwise.
   * 
   * @param completionActions List of action.
   * @param comboActions Another list of action.
   * 
   * @return true if they contain the exact same elements; false otherwise.
   */
  private boolean areTheSameActions(List<AIActionDetails> completionActions, List<AIActionDetails> comboActions) {
    if (completionActions.size() != comboActions.size()) {
      return false;
    }


    // Copies are sorted, so neither the caller's list nor the combo order is changed.
    List<AIActionDetails> list1 = new ArrayList<>(comboActions);
    List<AIActionDetails> list2 = new ArrayList<>(completionActions);

    Comparator<AIActionDetails> comparator = new Comparator<AIActionDetails>() {
      @Override
      public int compare(AIActionDetails o1, AIActionDetails o2) {
        // Sorting by id makes the comparison ignore order. For example, lists with ids [b, a] and
        // [a, b] compare as the same.
        return o1.getId().compareTo(o2.getId());
      }
    };

    // Let's consider them equal if they contain the same values despite the order.
    Collections.sort(list1, comparator );
    Collections.sort(list2, comparator );


    for (int i = 0; i< list1.size(); i++) {

      // After sorting, each pair must also be equal by AIActionDetails.equals, not just share an
      // id.
      if (!list1.get(i).equals(list2.get(i))) {
        return false;
      }

    }

    return true;
  }

  /**
   * @return the description the user inserted as refactoring instructions.
   */
  public String getPromptDescription() {
    // Trimmed, so a description of only whitespace counts as empty.
    return promptDescriptionArea.getText().trim();
  }

  /**
   * Do the OK operation iff instructions via text area is defined.
   */
  @Override
  protected void doOK() {
    // Only the custom option requires text. Returning here without super.doOK keeps the dialog
    // open.
    if (userDecision == ActionUsage.USE_CUSTOM_ACTION) {
      String description = getPromptDescription();
      if (description.isEmpty()) {
        PluginWorkspaceProvider.
        getPluginWorkspace().
        showErrorMessage(
            TRANSLATOR.getTranslation("Instructions_mandatory"));
        return;
      }
    }

    super.doOK();
  }

  /**
   * @return the predefined action to execute iff the user chose to execute the predefined action. Or the details of
   * the pseudo-action if the user chose to use the custom option
   */
  public AIActionDetails getActionToExecute() {
    // completionActionsManager is set by showDialog, so this is only valid after the first call to
    // showDialog.
    return userDecision == ActionUsage.USE_DEFINED_ACTION? getSelectedPredefinedAction() : 
      completionActionsManager.getPseudoActionDetailsByID("ai-based-refactoring");
  }

  @VisibleForTesting
  JComboBox<AIActionDetails> getPredefinedActionsComboBox() {
    return predefinedActionsComboBox;
  }
}
