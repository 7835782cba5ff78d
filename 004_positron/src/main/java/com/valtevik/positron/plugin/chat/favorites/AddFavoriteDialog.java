/*
 * Shows a form that asks for a favorite's name and whether choosing it should start a new chat.
 * The constructor builds the form, keeps OK disabled until the name has non-whitespace text, and
 * fixes the height. The checkbox default comes from the options storage, and pressing OK writes
 * the current choice back so the next dialog opens with it. Callers read the name and the checkbox
 * state after the dialog closes.
 */
package com.valtevik.positron.plugin.chat.favorites;

import com.valtevik.positron.core.plugin.Translator;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.standalone.ui.OKCancelDialog;
import ro.sync.exml.workspace.api.standalone.ui.TextField;

public class AddFavoriteDialog extends OKCancelDialog {

  private static final int DEFAULT_INSET = 3;
  private static final Translator TRANSLATOR = Translator.getInstance();
  private final JTextField favoriteNameField = new TextField();
  private final JCheckBox shouldStartNewChat = new JCheckBox(Translator.getInstance().getTranslation("Start_New_Chat"));
  private static final int DIALOG_WIDTH = 300;
  /**
   * This is null when no plugin workspace exists, and every use checks for that.
   */
  private final WSOptionsStorage optionsManager = PluginWorkspaceProvider.getPluginWorkspace() != null
      ? PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage() : null;

  /**
   * Constructor.
   */
  public AddFavoriteDialog() {
    // Without a workspace the dialog is created with no owner frame.
    super(PluginWorkspaceProvider.getPluginWorkspace() !=null ? (JFrame) PluginWorkspaceProvider.getPluginWorkspace().getParentFrame() :  null, TRANSLATOR.getTranslation("Add_to_favorites"), true);

    setOkButtonText(TRANSLATOR.getTranslation("Add"));

    // The name field starts empty, so OK stays disabled until the listener below sees text.
    getOkButton().setEnabled(false);

    JPanel panel = new JPanel(new GridBagLayout());
    createGUI(panel);
    add(panel);

    setResizable(true);

    pack();

    favoriteNameField.requestFocus();
    
    favoriteNameField.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        updateOKButton();
      }
      
      @Override
      public void removeUpdate(DocumentEvent e) {
        updateOKButton();
      }
      
      @Override
      public void changedUpdate(DocumentEvent e) {
        // Not used
      }
      
      private void updateOKButton() {
        // isBlank keeps OK disabled for input such as "   ", while " a" enables it.
        getOkButton().setEnabled(!favoriteNameField.getText().isBlank());
      }
    });
    
    // The minimum size is the packed size, and the maximum keeps its width but takes the packed
    // height, so resizing can only widen the dialog.
    setMinimumSize(getPreferredSize());
    Dimension maximumSize = getMaximumSize();
    maximumSize.height = getPreferredSize().height;
    setMaximumSize(maximumSize);
  }


  private void createGUI(JPanel panel) {
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 0;
    c.weighty = 0;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.WEST;
    c.insets = new Insets(0,0,DEFAULT_INSET, 0);

    JLabel nameLabel = new JLabel(TRANSLATOR.getTranslation("Name") + ":");
    panel.add(nameLabel, c);

    // A 300-pixel preferred width with the field's own height sets the dialog's packed width.
    favoriteNameField.setPreferredSize(
        new Dimension(DIALOG_WIDTH, favoriteNameField.getPreferredSize().height)
    );

    c.gridy++;
    c.weightx = 1.0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(DEFAULT_INSET, 0 , 0, 0);
    panel.add(favoriteNameField, c);

    nameLabel.setLabelFor(favoriteNameField);
    
    c.gridy++;
    c.weightx = 0;
    c.fill = GridBagConstraints.NONE;
    // When no storage exists the box is checked, and a missing option reads as "true"; any stored
    // text other than "true" (ignoring case) unchecks it.
    shouldStartNewChat.setSelected(optionsManager == null || Boolean.parseBoolean(optionsManager.getOption(
        "oxygen.positron.plugin.favorite.prompts.start.new.chat.default", String.valueOf(Boolean.TRUE))));
    panel.add(shouldStartNewChat, c);

    // The empty filler panel takes all extra vertical space, so the rows stay at the top.
    c.insets = new Insets(0, 0, 0, 0);
    c.fill = GridBagConstraints.BOTH;
    c.weighty = 1;
    c.gridy++;
    panel.add(new JPanel(), c);
  }


  @Override
  protected void doOK() {
    // The checkbox choice is saved only on OK, so cancelling leaves the stored default unchanged.
    super.doOK();
    if (optionsManager != null) {
      optionsManager.setOption("oxygen.positron.plugin.favorite.prompts.start.new.chat.default", String.valueOf(shouldStartNewChat.isSelected()));
    }
  }
  
  /**
   * @return The favorite name that was edited.
   */
  public String getFavoriteName() {
    return this.favoriteNameField.getText();
  }

  /**
   * This returns the live checkbox state, so reading it after OK gives the value that was just
   * saved.
   */
  public boolean shouldStartNewChat() {
    return shouldStartNewChat.isSelected();
  }
}
