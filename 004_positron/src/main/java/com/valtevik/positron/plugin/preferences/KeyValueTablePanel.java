package com.valtevik.positron.plugin.preferences;

import com.valtevik.positron.actions.dialog.internal.DialogType;
import com.valtevik.positron.actions.dialog.internal.MessageDialogBuilder;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.api.connector.dto.Pair;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableColumn;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.ui.Button;
import ro.sync.exml.workspace.api.standalone.ui.OKCancelDialog;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * Panel holding a two-column key/value table with Add, Edit and Delete buttons below it. Rows are
 * selected one at a time. Edit and Delete are enabled only while a row is selected and the table
 * is enabled.
 */
public class KeyValueTablePanel extends JPanel {
  /**
   * Translator for inteface texts.
   */
  private static final Translator TRANSLATOR = Translator.getInstance();

  /**
   * Conventional value for the width of the 'key' column.
   */
  private static final int KEY_COLUMN_WIDTH = 150;

  /**
   * Edit button.
   */
  private JButton editButton;

  /**
   * Add button
   */
  private JButton addButton;

  /**
   * Delete button
   */
  private JButton deleteButton;

  /**
   * Model for the table of key-values
   */
  private KeyValueTableModel model;

  /**
   * Table that shows the id-s and names
   */
  private JTable table;

  /**
   * Constructor.
   * 
   * @param initialItems the initial items to be shown in the table
   */
  public KeyValueTablePanel(List<Pair<String, String>> initialItems) {
    super(new GridBagLayout());

    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.gridwidth = 1;
    constraints.gridheight = 1;
    constraints.anchor = GridBagConstraints.WEST;
    constraints.insets = new Insets(0, 0, 5, 0);
    constraints.weightx = 1;
    // The table row takes all extra space. The button row below gets weighty 0, so it keeps its
    // preferred height.
    constraints.weighty = 1;
    constraints.fill = GridBagConstraints.BOTH;

    // createTable must run before createButtonsPanel, because the button actions use the model and
    // table fields set there.
    JTable itemsTable = createTable(initialItems);
    JScrollPane tableScrollPane = new JScrollPane(itemsTable);
    add(tableScrollPane, constraints);

    // The buttons
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.insets = new Insets(0, 0, 0, 0);
    constraints.gridy++;
    constraints.weightx = 1;
    constraints.weighty = 0;

    add(createButtonsPanel(), constraints);
  }

  /**
   * @return the model that shows the id-s and names
   */
  public KeyValueTableModel getModel() {
    return model;
  }

  /**
   * Create the table that shows the id-s and names
   * 
   * @param initialItems the initial items to be shown in the table
   * 
   * @return the table that shows the id-s and names
   */
  private JTable createTable(List<Pair<String, String>> initialItems) {
    model = new KeyValueTableModel();
    table = OxygenUIComponentsFactory.createTable(model);
    // Items are loaded before the selection listener is attached. Otherwise a selection event
    // could reach editButton or deleteButton before they exist.
    model.setItems(initialItems);

    // The table stretches to the full height of the scroll pane even when it has few or no rows.
    table.setFillsViewportHeight(true);

    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    table.getTableHeader().setReorderingAllowed(false);

    // Make sure the table header is shown even if there is no data in the
    // table
    table.getTableHeader().setVisible(true);

    table.getSelectionModel().addListSelectionListener(e -> {
      // Events fired while a drag-selection is still in progress are skipped; only the final
      // selection updates the buttons.
      if (!e.getValueIsAdjusting()) {
        boolean tableHasSelection = table.getSelectedRowCount() > 0;

        // Active the edit buttons when we have a selection
        editButton.setEnabled(tableHasSelection && table.isEnabled());
        deleteButton.setEnabled(tableHasSelection && table.isEnabled());
      }
    });

    // The key column is fixed at KEY_COLUMN_WIDTH (150) by equal min, preferred and max widths.
    // The value column takes the remaining width.
    TableColumn keyCol = table.getColumnModel().getColumn(KeyValueTableModel.KEY_COLUMN);
    keyCol.setMinWidth(KEY_COLUMN_WIDTH);
    keyCol.setPreferredWidth(KEY_COLUMN_WIDTH);
    keyCol.setMaxWidth(KEY_COLUMN_WIDTH);

    return table;
  }

  /**
   * Create the buttons panels.
   * 
   * @return the buttons panel.
   */
  private JPanel createButtonsPanel() {
    JPanel buttonsPanel = new JPanel(new GridBagLayout());

    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.gridwidth = 1;
    constraints.gridheight = 1;
    constraints.anchor = GridBagConstraints.EAST;
    constraints.insets = new Insets(0, 5, 0, 0);
    constraints.weighty = 0;
    constraints.weightx = 1;
    constraints.fill = GridBagConstraints.HORIZONTAL;

    // This empty filler takes all horizontal weight, which pushes the three buttons to the right
    // edge.
    buttonsPanel.add(new JPanel(), constraints);

    constraints.weightx = 0;
    constraints.gridx++;
    constraints.fill = GridBagConstraints.NONE;

    buttonsPanel.add(createAddButton(), constraints);

    constraints.gridx++;
    buttonsPanel.add(createEditButton(), constraints);

    constraints.gridx++;
    buttonsPanel.add(createDeleteButton(), constraints);

    return buttonsPanel;
  }

  /**
   * Creates the "Add" button.
   */
  private JButton createAddButton() {
    addButton = new Button(new AbstractAction(TRANSLATOR.getTranslation("Add") + "...") {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The dialog is modal and shows itself in its constructor, so this call returns only after
        // the user closes it.
        AddOrEditItemDialog dialog = new AddOrEditItemDialog(true, null, null);
        if (dialog.getResult() == OKCancelDialog.RESULT_OK) {
          String key = dialog.getKey();
          String value = dialog.getValue();
          
          // doOK lets an existing key through only after the user confirms replacement. In that
          // case the existing row's value is overwritten, so keys stay unique instead of being
          // duplicated.
          boolean itemAlreadyExist = model.hasKey(key);
          if (itemAlreadyExist) {
            model.editItem(key, key, value);
          } else {
            model.addItem(dialog.getKey(), dialog.getValue());
          }
        }
      }
    });

    return addButton;
  }

  /**
   * Create the "Edit" button.
   */
  private JButton createEditButton() {
    editButton = new Button(new AbstractAction(TRANSLATOR.getTranslation("Edit")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        int selectedRow = table.getSelectedRow();
        if (selectedRow >= 0) {
          // A non-null key makes the key field read-only, so editing can change only the value.
          AddOrEditItemDialog dialog = new AddOrEditItemDialog(false, 
              (String) model.getValueAt(selectedRow, KeyValueTableModel.KEY_COLUMN), 
              (String) model.getValueAt(selectedRow, KeyValueTableModel.VALUE_COLUMN));
          if (dialog.getResult() == OKCancelDialog.RESULT_OK) {
            // The row index is still valid here, because the modal dialog blocks selection changes
            // while it is open.
            model.editItem(selectedRow, dialog.getKey(), dialog.getValue());
          }
        }
      }
    }) {
      @Override
      public void setEnabled(boolean newValue) {
        if (newValue) {
          newValue = table.getSelectedRow() != -1;
        }
        super.setEnabled(newValue);
      }
    };
    // Starts disabled because the table has no selection yet.
    editButton.setEnabled(false);

    return editButton;
  }

  /**
   * Create the "Delete" button.
   */
  private JButton createDeleteButton() {
    deleteButton = new Button(new AbstractAction(TRANSLATOR.getTranslation("Delete")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        int selectedRow = table.getSelectedRow();
        if (selectedRow >= 0) {
          String key = (String) model.getValueAt(selectedRow, KeyValueTableModel.KEY_COLUMN);
          // The row is removed only when the user answers Yes.
          int answer = new MessageDialogBuilder(
              TRANSLATOR.getTranslation("Delete_Item"), DialogType.QUESTION)
                  .setQuestionMessage(MessageFormat.format(
                      TRANSLATOR.getTranslation("Delete_Item_Message"), key))
                  .setOkButtonName(TRANSLATOR.getTranslation("Yes"))
                  .setCancelButtonName(TRANSLATOR.getTranslation("No")).buildAndShow()
                  .getResult();

          if (OKCancelDialog.RESULT_OK == answer) {
            // Remove the prompt
            model.deleteItem(selectedRow);
            // focus is in add button again after prompt dismiss
            addButton.requestFocus();
          }
        }
      }
    }) {
      @Override
      public void setEnabled(boolean newValue) {
        if (newValue) {
          newValue = table.getSelectedRow() != -1;
        }
        super.setEnabled(newValue);
      }
    };
    deleteButton.setEnabled(false);

    return deleteButton;
  }

  /**
   * @return A list with all the current items.
   */
  public List<Pair<String, String>> getItems() {
    return model.getItems();
  }

  /**
   * Dialog used to create/edit new prompts.
   */
  private class AddOrEditItemDialog extends OKCancelDialog {

    /**
     * The text field used to specify the prompt key
     */
    private final JTextField keyTF = OxygenUIComponentsFactory.createTextField();
    /**
     * The text field used to specify the prompt value
     */
    private final JTextField valueTF = OxygenUIComponentsFactory.createTextField();

    /**
     * The width of the dialog when first used.
     */
    private static final int WIDTH = 350;
    /**
     * The height of the dialog when first used
     */
    private static final int HEIGHT = 150;

    /**
     * The key of the prompt when the dialog was opened. <code>null</code> for a just added prompt.
     */
    private final String oldKey;
    /**
     * The value of the prompt when the dialog was opened. <code>null</code> for a just added
     * prompt.
     */
    private final String oldValue;

    /**
     * Constructor.
     * @param isAddDialog <code>true</code> for an "Add" button
     * @param key the initial key
     * @param value the initial value
     */
    public AddOrEditItemDialog(boolean isAddDialog, String key, String value) {
      // Modal dialog. The workspace parent frame must be a JFrame for this cast.
      super((JFrame)PluginWorkspaceProvider.getPluginWorkspace().getParentFrame(), 
          TRANSLATOR.getTranslation(isAddDialog ? "Add_Item" : "Edit_Item"), true);
      
      if (isAddDialog) {
        setOkButtonText(TRANSLATOR.getTranslation("Add"));
      }
      
      this.oldKey = key;
      this.oldValue = value;

      // A non-null key means edit mode.
      if (key != null) {
        keyTF.setText(key);
        keyTF.setCaretPosition(0);
        keyTF.setEditable(false);
      }
      // The existing value is selected, so typing replaces it.
      if (value != null) {
        valueTF.setText(value);
        valueTF.setCaretPosition(0);
        valueTF.selectAll();
      }

      // There are no contents at first so ok button should be disabled at first
      getOkButton().setEnabled(key != null && value != null);

      // Size starts at 350x150 and cannot be shrunk below 262x150.
      setMinimumSize(new Dimension(262, HEIGHT));
      setPreferredSize(new Dimension(WIDTH, HEIGHT));
      setResizable(true);
      getContentPane().add(createGUIPanel());
      this.pack();

      // OK is enabled only when both fields are non-empty. The check runs DELAY (400 ms) after the
      // last edit, so the button state lags behind typing by that much.
      CoalescingDocumentListener updateOkButtonListener = new CoalescingDocumentListener(
          () -> getOkButton()
              .setEnabled(valueTF.getText() != null && !valueTF.getText().isEmpty()
                  && keyTF.getText() != null && !keyTF.getText().isEmpty()));

      keyTF.getDocument().addDocumentListener(updateOkButtonListener);
      valueTF.getDocument().addDocumentListener(updateOkButtonListener);

      JFrame parentFrame = PluginWorkspaceProvider.getPluginWorkspace() != null
          ? (JFrame) PluginWorkspaceProvider.getPluginWorkspace().getParentFrame()
          : null;
      if (parentFrame != null) {
        this.setIconImage(parentFrame.getIconImage());
        this.setLocationRelativeTo(parentFrame);
      }

      this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      this.setResizable(true);
      // For a modal dialog this blocks until it closes. Callers read getResult() right after
      // construction.
      this.setVisible(true);
    }

    /**
     * @return The panel with the GUI.
     */
    private JPanel createGUIPanel() {
      // Two label/field rows, then a filler panel with all vertical weight that keeps the fields
      // at the top when the dialog is resized.
      JPanel guiPanel = new JPanel(new GridBagLayout());

      GridBagConstraints constraints = new GridBagConstraints();
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.gridwidth = 1;
      constraints.gridheight = 1;
      constraints.anchor = GridBagConstraints.WEST;
      constraints.insets = new Insets(0, 0, 5, 5);
      constraints.weightx = 0;
      constraints.weighty = 0;
      constraints.fill = GridBagConstraints.NONE;
      guiPanel.add(new JLabel(TRANSLATOR.getTranslation("Name") + ":"), constraints);

      constraints.gridx++;
      constraints.weightx = 1;
      constraints.insets = new Insets(0, 0, 5, 0);
      constraints.fill = GridBagConstraints.HORIZONTAL;
      guiPanel.add(keyTF, constraints);

      constraints.gridx = 0;
      constraints.insets = new Insets(0, 0, 0, 5);
      constraints.gridy++;
      constraints.fill = GridBagConstraints.NONE;
      constraints.weightx = 0;
      guiPanel.add(new JLabel(TRANSLATOR.getTranslation("Value") + ":"), constraints);

      constraints.gridx++;
      constraints.weightx = 1;
      constraints.insets = new Insets(0, 0, 0, 0);
      constraints.fill = GridBagConstraints.HORIZONTAL;
      guiPanel.add(valueTF, constraints);

      constraints.gridx = 0;

      constraints.gridy++;
      constraints.gridwidth = 3;
      constraints.gridheight = 3;
      constraints.weightx = 1;
      constraints.weighty = 1;
      constraints.fill = GridBagConstraints.BOTH;
      guiPanel.add(new JPanel(), constraints);

      return guiPanel;
    }

    /**
     * @return The specified key.
     */
    public String getKey() {
      return keyTF.getText();
    }

    /**
     * @return The specified value.
     */
    public String getValue() {
      return valueTF.getText();
    }

    /**
     * In edit mode, an unchanged value closes the dialog as a cancel, so the caller skips
     * editItem. In add mode, a key that already exists needs confirmation. Answering No calls
     * neither doOK nor doCancel, so the dialog stays open for another key.
     */
    @Override
    protected void doOK() {
      // if we update a value, key cannot change
      // don't show dialog if modified
      if (oldKey != null && oldValue != null) {
        // if the value was modified
        if (oldValue.equals(valueTF.getText())) {
          // no modification
          super.doCancel();
        } else {
          super.doOK();
        }
      } else if (model.hasKey(keyTF.getText())) {
        // If we add a key, ask for replacing it's value
        int answer = new MessageDialogBuilder(
            TRANSLATOR.getTranslation("Add_Item"), DialogType.WARNING)
                .setQuestionMessage(MessageFormat.format(
                    TRANSLATOR.getTranslation("Replace_Item_Message"), keyTF.getText()))
                .setOkButtonName(TRANSLATOR.getTranslation("Yes"))
                .setCancelButtonName(TRANSLATOR.getTranslation("No")).buildAndShow()
                .getResult();

        if (OKCancelDialog.RESULT_OK == answer) {
          super.doOK();
        }
      } else {
        super.doOK();
      }
    }
  }
  /**
   * Document listener that delays update call for a fixed delay. If there was an update request
   * before the delay has expired, it will be discarded. This is useful if you want to perform an
   * expensive update for a series of quick events (such as multiple document change events).
   */
  private class CoalescingDocumentListener implements DocumentListener {
    /**
     * Update delay.
     */
    private static final int DELAY = 400;

    /**
     * The updater.
     */
    private CoalescedEventUpdater updater;

    /**
     * Delayed (coalesced) update.
     */
    public class CoalescedEventUpdater {
      /**
       * The timer.
       */
      private Timer timer;

      /**
       * Constructor.
       * 
       * @param delay The delay.
       * @param callback The callback.
       */
      public CoalescedEventUpdater(int delay, Runnable callback) {
        // A javax.swing.Timer repeats by default. Stopping it here makes the callback run once per
        // burst of edits.
        timer = new Timer(delay, e -> {
          timer.stop();
          callback.run();
        });
      }

      /**
       * Update (indicate that an updat should be done). Step it's timer to call it's callback after
       * the dealy if nothing else happens.
       */
      public void update() {
        // restart drops any pending firing and starts the delay over. For example, keystrokes 100
        // ms apart give a single callback 400 ms after the last one.
        timer.restart();
      }
    }

    /**
     * Constructor.
     * 
     * @param runnable See CoalescedEventUpdater::CoalescedEventUpdater.
     */
    public CoalescingDocumentListener(Runnable runnable) {
      updater = new CoalescedEventUpdater(DELAY, runnable);
    }

    /**
     * Inserts, removals and attribute changes all schedule the same coalesced update.
     */
    @Override
    public void insertUpdate(DocumentEvent e) {
      update();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
      update();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
      update();
    }

    /**
     * Handles the main listener method.
     */
    private void update() {
      updater.update();
    }
  }
}
