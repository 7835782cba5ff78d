/*
 * Modal dialog where the user pastes a license text, sees the signature of the current license and
 * can remove it. The constructor builds the whole layout once. show() then fills the read-only
 * signature field from a LicenseInfoProvider, stores the removal callback and blocks until the
 * dialog closes, after which the caller reads the pasted text through getLicenseText(). Register
 * (the OK button) stays disabled while the text area is empty.
 */
package com.valtevik.positron.plugin.license;

import com.valtevik.positron.actions.dialog.internal.DialogType;
import com.valtevik.positron.actions.dialog.internal.MessageDialogBuilder;
import com.valtevik.positron.core.auth.BrowserOpener;
import com.valtevik.positron.core.plugin.Translator;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.ui.OKCancelDialog;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * Dialog asking for the license number.
 */
public class AskForLicenseDialog extends OKCancelDialog implements AskForLicenseDialogInterface {
  
  /**
   * Helper in order to open the browser on the correct URL.
   */
  private final BrowserOpener browserOpener = new BrowserOpener();
  
  /**
   * Preferred dimension for the "license text" area's scroll panel.
   */
  private static final Dimension PREFERRED_LICENSE_AREA_DIM = new Dimension(520, 200);
  /**
   * Minimum size for the dialog.
   */
  private static final Dimension MINIMUM_DIALOG_SIZE = new Dimension(450, 400);
  
  /**
   * T10n.
   */
  private static final Translator I18N = Translator.getInstance();
  
  /**
   * License text area that allows the user to paste a new license from the clipboard
   */
  private JTextArea licenseTextArea = OxygenUIComponentsFactory.createTextArea(null);
  
  /**
   * Paste action: paste the license from the clipboard to the associated text area
   */
  private final AbstractAction pasteAction = new AbstractAction(I18N.getTranslation("Paste")) {
    @Override
    public void actionPerformed(ActionEvent e) {
      // Inserts the clipboard contents at the caret, replacing any selection; the resulting
      // document change is what enables Register.
      licenseTextArea.paste();
    }
  };
  
  /**
   * The "delete" button will allow the user to delete the current SGN.
   */
  private JButton removeButton;
  
  /**
   * The (non-editable) text field holding the SGN.
   */
  private final JTextField sgnField;

  /**
   * Callback called when the license is removed.
   */
  private LicenseRemovedCallback callback;
  
  /**
   * Parents the dialog on the workspace frame when a plugin workspace exists, otherwise on no
   * frame; the third argument makes it modal, which is what lets show() block.
   */
  public AskForLicenseDialog() {
    super(
        ((PluginWorkspaceProvider.getPluginWorkspace() != null) 
            ? (JFrame) PluginWorkspaceProvider.getPluginWorkspace().getParentFrame()
            : null),
        I18N.getTranslation("Positron_AI_License_Dialog_Title"), 
        true);
    
    // Must be created before createLicenseTextPanel() runs below, because the signature panel
    // built there adds and styles this field.
    sgnField = OxygenUIComponentsFactory.createTextField();
    
    getContentPane().setLayout(new GridBagLayout());
    
    JPanel obtainLicenseKeyPanel = createObtainLicenseKeyPanel();
    // One constraints object serves both rows. Row 0 stretches only horizontally with 15 pixels
    // below it. Row 1 gets weighty 1 and fills both ways, so extra height from resizing goes to
    // the license text area.
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1;
    c.insets = new Insets(0, 0, 15, 0);
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    getContentPane().add(obtainLicenseKeyPanel, c);

    JPanel licenseTextPanel = createLicenseTextPanel();
    c.gridy++;
    c.weighty = 1;
    c.fill = GridBagConstraints.BOTH;
    c.insets = new Insets(0, 0, 0, 0);
    getContentPane().add(licenseTextPanel, c);

    // Keeps the user from shrinking the resizable dialog below 450 by 400.
    setMinimumSize(MINIMUM_DIALOG_SIZE);
    
    // The OK button is relabeled Register; whether it was pressed is what show() reports.
    setOkButtonText(I18N.getTranslation("Register"));
    
    setResizable(true);
    pack();
    repaint();
  }
  
  @Override
  public boolean show(LicenseInfoProvider licenseInfoProvider, LicenseRemovedCallback callback) {
    // Stored before the dialog becomes visible, so the Remove action, which can only fire while
    // the dialog is shown, reaches this callback.
    this.callback = callback;
    
    final String licenseSignature = licenseInfoProvider.getLicenseSignature();
    sgnField.setText(licenseSignature);
    // An empty or whitespace-only signature leaves Remove disabled. The default provider returns
    // such a value when there is no valid license.
    removeButton.setEnabled(!licenseSignature.isBlank());

    // After closing, only a result of 1 counts as Register having been pressed; any other way of
    // closing makes show() return false.
    setVisible(true);
    
    // because this is a modal dialog, we only reach this point after the dialog is closed
    return getResult() == 1;
  }

  /**
   * Create the panel holding the license text area.
   *    
   * @return the license text panel
   */
  private JPanel createLicenseTextPanel() {
    JPanel licenseTextPanel = new JPanel(new GridBagLayout());
    licenseTextPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    // Register starts disabled and only the document listener installed next re-enables it, once
    // the area holds at least one character.
    getOkButton().setEnabled(false);
    addLicenseTextAreaDocumentListener();
    // label announcing the paste area
    JLabel pasteLabel = new JLabel(I18N.getTranslation("Positron_AI_License_Info"));

    // paste area
    GridBagConstraints constr = new GridBagConstraints();
    // Row 0 holds the label at the left and the Paste button at the right, in the second column.
    constr.gridx = 0;
    constr.gridy = 0;
    constr.anchor = GridBagConstraints.WEST;
    constr.insets.bottom = 3;
    licenseTextPanel.add(pasteLabel, constr);
    
    JButton pasteButton = OxygenUIComponentsFactory.createButton(pasteAction);
    constr.gridx++;
    constr.anchor = GridBagConstraints.EAST;
    licenseTextPanel.add(pasteButton, constr);
    
    JScrollPane licenseTextScrollPane =
        new JScrollPane(licenseTextArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    
    // Preferred and minimum size are both 520x200, so the GridBag layout has no smaller size to
    // fall back to when space is short.
    licenseTextScrollPane.setPreferredSize(PREFERRED_LICENSE_AREA_DIM);
    licenseTextScrollPane.setMinimumSize(PREFERRED_LICENSE_AREA_DIM);
    
    // The scroll pane spans both columns in row 1 and takes all spare width and height. The
    // constraints object is reused, so values set here carry into the signature row.
    constr.gridx = 0;
    constr.gridy++;
    constr.weightx = 1;
    constr.weighty = 1;
    constr.fill = GridBagConstraints.BOTH;
    constr.gridwidth = 2;
    constr.anchor = GridBagConstraints.WEST;
    constr.insets.left = 0;
    constr.insets.right = 0;
    constr.insets.bottom = 7;
    licenseTextPanel.add(licenseTextScrollPane, constr);
    
    
    JPanel sgnPanel = createLicenseSgnPanel();
    constr.gridx = 0;
    constr.gridy++;
    // weighty returns to 0 so the signature row keeps its height. The bottom inset of 7 and
    // gridwidth 2 from the scroll pane still apply, giving 7 pixels above and below this row.
    constr.weighty = 0;
    constr.insets.top = 7;
    constr.fill = GridBagConstraints.HORIZONTAL;
    constr.anchor = GridBagConstraints.SOUTH;
    licenseTextPanel.add(sgnPanel, constr);
    
    // add the paste contextual menu
    addPopupMenu();
    
    return licenseTextPanel;
  }

  /**
   * Create the panel having the current SGN.
   * 
   * @return the created panel.
   */
  private JPanel createLicenseSgnPanel() {
    JPanel sgnPanel = new JPanel(new GridBagLayout());
    
    JLabel currentSGNLabel = new JLabel(I18N.getTranslation("License_Signature_Label") + ":");
    GridBagConstraints constr = new GridBagConstraints();
    // Label on row 0; row 1 puts the stretching field in column 0 and the Remove button in column
    // 1, with no stretch and a 7 pixel gap on its left.
    constr.gridx = 0;
    constr.gridy = 0;
    constr.weightx = 1;
    constr.insets.bottom = 3;
    constr.anchor = GridBagConstraints.WEST;
    sgnPanel.add(currentSGNLabel, constr);
    
    // Only displays the current signature; a new license is entered through the text area instead.
    sgnField.setEditable(false);
    // use the color of regular labels
    sgnField.setForeground(currentSGNLabel.getForeground());

    constr.gridy++;
    constr.fill = GridBagConstraints.HORIZONTAL;
    constr.weightx = 1;
    constr.insets.bottom = 0;
    sgnPanel.add(sgnField, constr);

    // Kept in a field because both show() and the Remove action toggle its enabled state.
    removeButton = createRemoveLicenseButton();
    constr.gridx++;
    constr.weightx = 0;
    constr.insets.left = 7;
    constr.anchor = GridBagConstraints.EAST;
    constr.fill = GridBagConstraints.NONE;
    sgnPanel.add(removeButton,  constr);
    
    return sgnPanel;
  }

  private void addPopupMenu() {
    // The context menu reuses the same Paste action as the button and is shown at the mouse
    // position inside the text area.
    final JPopupMenu popupMenu = OxygenUIComponentsFactory.createPopupMenu();
    popupMenu.add(pasteAction);
    
    licenseTextArea.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        // according to the javadoc, we should use both for multiplatform compatibility
        if (e.isPopupTrigger()) {
          popupMenu.show(licenseTextArea, e.getX(), e.getY());
        }
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
          popupMenu.show(licenseTextArea, e.getX(), e.getY());
        }
      }
    });
  }

  /**
   * Install a document listener on the license text area.
   */
  private void addLicenseTextAreaDocumentListener() {
    // Every kind of document change rechecks the text, so typing, pasting or deleting keeps
    // Register enabled exactly while the text is non-empty. isEmpty does not trim, so a single
    // space is enough to enable it.
    licenseTextArea.getDocument().addDocumentListener(new DocumentListener() {
      
      @Override
      public void removeUpdate(DocumentEvent e) {
        checkOKButton();
      }

      private void checkOKButton() {
        getOkButton().setEnabled(!licenseTextArea.getText().isEmpty());
      }

      @Override
      public void insertUpdate(DocumentEvent e) {
        checkOKButton();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        checkOKButton();
      }
    });
  }
  
  private JButton createRemoveLicenseButton() {
    JButton btn = OxygenUIComponentsFactory.createButton(new AbstractAction(I18N.getTranslation("Remove")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Asks for Yes/No confirmation in a warning dialog; a result of 1 is taken as Yes, and any
        // other close leaves the license untouched.
        final boolean wasRemoveOperationConfirmed = new MessageDialogBuilder(
            I18N.getTranslation("Remove_License_Dialog_Title"), 
            DialogType.WARNING)
            .setMessage(I18N.getTranslation("Remove_License_Dialog_Question"))
            .setOkButtonName(I18N.getTranslation("Yes"))
            .setCancelButtonName(I18N.getTranslation("No"))
            .buildAndShow().getResult() == 1;
        
        if (wasRemoveOperationConfirmed) {
          // Clears the shown signature and disables Remove while this dialog stays open, then
          // reports the removal through the callback given to show().
          sgnField.setText("");
          removeButton.setEnabled(false);
          // notify that the current license is now removed by the user
          callback.licenseRemoved();
        }
      }
    });
    
    // Sized like the OK button so the two action buttons match; getOkButton() is usable here
    // because the superclass constructor has already run.
    btn.setPreferredSize(getOkButton().getPreferredSize());
    return btn;
  }

  @Override
  public String getLicenseText() {
    // Returns the text as typed, without trimming.
    return licenseTextArea != null ? licenseTextArea.getText() : null;
  }
  
  /**
   * Builds the top panel: a heading spanning two columns, then two rows. Each row has a
   * description on the left and a button on the right that opens a web page through browserOpener.
   */
  private JPanel createObtainLicenseKeyPanel() {
    JPanel obtainLicenseKeyPanel = new JPanel(new GridBagLayout());
    GridBagConstraints constr = new GridBagConstraints();
    constr.gridx = 0;
    constr.gridy = 0;
    constr.fill = GridBagConstraints.HORIZONTAL;
    constr.weightx = 1;
    constr.weighty = 0;
    constr.gridwidth = 2;
    constr.anchor = GridBagConstraints.WEST;
    constr.insets.bottom = 5;
    obtainLicenseKeyPanel.add(new JLabel(I18N.getTranslation("Obtain_license_key_in_following_ways") + ":"), constr);

    constr.gridx = 0;
    constr.gridy++;
    constr.gridwidth = 1;
    obtainLicenseKeyPanel.add(new JLabel("- " + I18N.getTranslation("Request_free_trial_license_key")), constr);
    
    AbstractAction requestTrialAction = new AbstractAction(I18N.getTranslation("Request_trial") + "...") {
      @Override
      public void actionPerformed(ActionEvent e) {
        browserOpener.openWebpage("https://www.vendor.example/ai_assistant/register.html");
      }
    };
    
    JButton trialButton = OxygenUIComponentsFactory.createButton(requestTrialAction);
    constr.gridx++;
    obtainLicenseKeyPanel.add(trialButton, constr);

    constr.gridx = 0;
    constr.gridy++;
    obtainLicenseKeyPanel.add(new JLabel("- " + I18N.getTranslation("Purchase_12_Months_Subscription")), constr);
    
    AbstractAction buyNowAction = new AbstractAction(I18N.getTranslation("Buy_now") + "...") {
      @Override
      public void actionPerformed(ActionEvent e) {
        browserOpener.openWebpage("https://www.vendor.example/ai_assistant/buy.html?licenseType=enterprise");
      }
    };
    JButton buyButton = OxygenUIComponentsFactory.createButton(buyNowAction);
    constr.gridx++;
    obtainLicenseKeyPanel.add(buyButton, constr);
    
    return obtainLicenseKeyPanel;
  }
}
