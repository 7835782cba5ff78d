package com.valtevik.positron.plugin.chat;

import com.google.common.annotations.VisibleForTesting;
import com.valtevik.positron.plugin.Translator;
import com.valtevik.positron.plugin.ui.ThemeColorProvider;
import com.valtevik.positron.plugin.util.Icons;
import com.valtevik.positron.plugin.util.KeyUtilities;
import com.valtevik.positron.utilities.json.Message;
import com.valtevik.positron.utilities.json.RoleType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.LineBorder;

import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * A panel which can be edited.
 */
public class EditableMessagePanel extends JPanel {

  /**
   * Message insets
   */
  private static final Insets MESSAGE_INSETS = new Insets(0,5,0,5);
  
  /**
   * The text area which holds the message content.
   */
  private JTextArea messageContentTextArea;
  
  
  /**
   * The chat message.
   */
  private ChatMessage chatMessage;
  
  
  /**
   * Edit button.
   */
  private JButton btnEdit;

  
  /**
   * Submit button.
   */
  private JButton btnSubmit;

  /**
   * Cancel button.
   */
  private JButton btnCancel;

  
  /**
   * Panel content updater.
   */
  private MessageUpdater messageUpdater;

  
  /**
   * <code>true</code> if this panel is for the first message in the action.
   */
  private boolean isFirstMessageForAction;
  
  /**
   * If true, this panel will contain the edit button
   */
  private boolean shouldAddEditButton;

  /**
   * Constructor.
   * 
   * @param chatMessage The chat message.
   * @param isFirstMessageForAction <code>true</code> if this panel is for the first message in the action.
   * @param shouldAddEditButton <code>true</code> if the message panel should have the edit button
   * @param updater Panel content updater.
   */
  public EditableMessagePanel(ChatMessage chatMessage, boolean isFirstMessageForAction, boolean shouldAddEditButton, MessageUpdater updater) {
    // BorderLayout is needed so the Submit/Cancel panel can be added at SOUTH when editing starts
    // and removed again afterwards.
    super(new BorderLayout());
    
    this.chatMessage = chatMessage;
    this.isFirstMessageForAction = isFirstMessageForAction;
    this.messageUpdater = updater;
    this.shouldAddEditButton = shouldAddEditButton;
    
    initPanel();
  }

  /**
   * Initialize the panel.
   */
  private void initPanel() {
    setOpaque(false);
    
    JPanel centerPanel = new JPanel(new GridBagLayout());
    centerPanel.setOpaque(false);

    Message message = chatMessage.getMessage();
    RoleType messageRole = message.getRole();
    String labelText;
    // An error message is labelled "Error" whatever its role; other messages are labelled by
    // whether the role is USER.
    if(chatMessage.getType() == ChatMessage.MessageType.ERROR) {
      labelText = Translator.getInstance().getTranslation("Error");
    } else {
      labelText = messageRole == RoleType.USER
          ? Translator.getInstance().getTranslation("Me")
          : "AI Positron";
    }
    JLabel roleLabel = new JLabel(labelText);
    roleLabel.setFont(roleLabel.getFont().deriveFont(Font.BOLD));

    GridBagConstraints gbcCP = new GridBagConstraints();
    gbcCP.gridx = 0;
    gbcCP.gridy = 0;
    // The label spans two columns. The edit button is later placed in column 1 of this same row,
    // at the east end.
    gbcCP.gridwidth = 2;
    gbcCP.weightx = 1;
    gbcCP.fill = GridBagConstraints.NONE;
    gbcCP.anchor = GridBagConstraints.SOUTHWEST;
    // This is the shared MESSAGE_INSETS instance, not a copy. Any change made through gbcCP.insets
    // must be undone after the add that needs it.
    gbcCP.insets = MESSAGE_INSETS;
    centerPanel.add(roleLabel, gbcCP);

    // Center panel
    messageContentTextArea = new JTextArea();
    messageContentTextArea.setText(message.getContent());
    // The text stays read-only until the Edit action switches it to editable.
    messageContentTextArea.setEditable(false);
    messageContentTextArea.setLineWrap(true);
    messageContentTextArea.setWrapStyleWord(true);

    gbcCP.gridy++;
    gbcCP.weightx = 2;
    gbcCP.fill = GridBagConstraints.HORIZONTAL;
    // GridBagLayout copies the constraints on add, so the bottom inset is set back to 0 at once,
    // leaving the shared constant unchanged.
    gbcCP.insets.bottom = 1;
    centerPanel.add(messageContentTextArea, gbcCP);
    gbcCP.insets.bottom = 0;
    
    if(chatMessage.getType() == ChatMessage.MessageType.ERROR) {
      // The panel must be opaque, or the error background set below would not be painted.
      centerPanel.setOpaque(true);
      Color errorColor = ThemeColorProvider.getInstance().getErrorBackgroundColor();
      centerPanel.setBackground(errorColor);
      // The text area paints its own background, so it gets the error color as well to cover the
      // whole message area.
      messageContentTextArea.setBackground(errorColor);
    }

    add(centerPanel, BorderLayout.CENTER);

    if (shouldAddEditButton) {
      // Without this call btnEdit, btnSubmit and btnCancel stay null, which is why cancelEdit and
      // setEditState check for null.
      createEditButton(gbcCP, centerPanel);
    }
  }

  /**
   * Creates edit button.
   * 
   * @param gbcCP           constraints
   * @param centerPanel The central parent panel of the message.
   */
  private void createEditButton(GridBagConstraints gbcCP, JPanel centerPanel) {
    JPanel buttonsPanel = new JPanel();
    buttonsPanel.setLayout(new FlowLayout());
    buttonsPanel.setOpaque(false);

    AbstractAction submitAction = createSubmitAction(Translator.getInstance().getTranslation("Submit"));
    btnSubmit = OxygenUIComponentsFactory.createButton(submitAction);

    btnCancel = new JButton(Translator.getInstance().getTranslation("Cancel"));

    // add ESC to cancel
    messageContentTextArea.addKeyListener(new KeyAdapter() {

      @Override
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
          // The key is consumed so ESC goes no further. Cancelling through the button uses the
          // same restore path as a mouse click.
          e.consume();
          btnCancel.doClick();
        }
      }

    });

    KeyUtilities.setSubmitKeyboardShortcut(messageContentTextArea, btnSubmit, submitAction);

    buttonsPanel.add(btnSubmit);
    buttonsPanel.add(btnCancel);

    btnEdit = OxygenUIComponentsFactory.createToolbarButton(new AbstractAction(
        Translator.getInstance().getTranslation("Edit"), Icons.loadIcon("/images/EditChat16.png")) {

      @Override
      public void actionPerformed(ActionEvent e) {
        // This panel is also one of the parent's children, so an edit already running here is
        // cancelled and its text restored before editing starts again.
        cancelEditingForSibblings();

        add(buttonsPanel, BorderLayout.SOUTH);
        
        // Save the initial state
        String initialTextString = messageContentTextArea.getText();

        messageContentTextArea.setBorder(BorderFactory.createCompoundBorder(new LineBorder(Color.GRAY),
            BorderFactory.createEmptyBorder(2, 2, 2, 2)));
        messageContentTextArea.setEditable(true);
        messageContentTextArea.requestFocusInWindow();

        refresh();

        // A new cancel listener is added on every entry into edit mode. It removes itself when
        // run, so listeners do not pile up. Cancel with no edit in progress does nothing.
        btnCancel.addActionListener(createCancelActionListener(btnCancel, buttonsPanel, initialTextString));
      }
    }, false);

    // setting gbc
    gbcCP.gridy--;
    gbcCP.gridx++;
    gbcCP.weightx = 0;
    gbcCP.fill = GridBagConstraints.NONE;
    gbcCP.anchor = GridBagConstraints.EAST;

    centerPanel.add(btnEdit, gbcCP);
  }

  /**
   * Create the action for the submit button.
   * 
   * @param actionName The name of the action.
   * 
   * @return The action.
   */
  private AbstractAction createSubmitAction(String actionName) {
    return new AbstractAction(actionName) {

      @Override
      public void actionPerformed(ActionEvent e) {
        // submit edition
        String editedText = messageContentTextArea.getText().trim();
        
        // pass the edited content to the updater
        messageUpdater.editMessage(EditableMessagePanel.this, editedText);

        refresh();
      }
    };
  }

  /**
   * Creates an action listener for the cancel button.
   * 
   * @param btn2install The button to install the listener on.
   * @param buttonsPanel The panel that contains the cancel button.
   * @param initialTextString The content of the message before getting into edit
   *          mode.
   * 
   * @return The action listener.
   */
  private ActionListener createCancelActionListener(JButton btn2install, JPanel buttonsPanel, String initialTextString) {
    return new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        // The listener removes itself first, so later clicks on Cancel, including those from
        // cancelEdit, do nothing until Edit is pressed again.
        btn2install.removeActionListener(this);

        // content should be the initial one
        messageContentTextArea.setText(initialTextString);

        // go back to read only mode
        messageContentTextArea.setEditable(false);

        // restore initial border
        messageContentTextArea.setBorder(null);

        // remove buttons panel
        remove(buttonsPanel);
        refresh();
      }
    };
  }

  /**
   * Invoke cancel on the edit panel.
   */
  public void cancelEdit() {
    // This is null when the panel was built without the edit button.
    if (btnCancel != null) {
      btnCancel.doClick();
    }
  }

  /**
   * Enable or disable the edit option.
   * 
   * @param enable <code>true</code> to enable the edit control.
   */
  public void setEditState(boolean enable) {
    if (btnEdit != null) {
      btnEdit.setEnabled(enable);
    }
  }

  /**
   * Cancel editing for all siblings.
   */
  private void cancelEditingForSibblings() {
    // The panel must already be in a parent container, or this throws a NullPointerException.
    Component[] components = getParent().getComponents();

    for (Component component : components) {
      if (component instanceof EditableMessagePanel) {
        EditableMessagePanel messagePanel = (EditableMessagePanel) component;
        messagePanel.cancelEdit();
      }
    }
  }

  /**
   * Refresh panel.
   */
  private void refresh() {
    revalidate();
    repaint();
  }
  
  /**
   * @return The content of the message.
   */
  @VisibleForTesting
  public JTextArea getMessageContentTextArea() {
    return messageContentTextArea;
  }
  
  /**
   * @return The edit button.
   */
  @VisibleForTesting
  public JButton getEditButton() {
    return btnEdit;
  }
  
  /**
   * @return The submit button.
   */
  @VisibleForTesting
  public JButton getSubmitButton() {
    return btnSubmit;
  }

  public boolean isFirstMessageForAction() {
    return isFirstMessageForAction;
  }
}
