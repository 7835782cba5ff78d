/*
 * Collects free text from the user in a resizable dialog that shows a hint label above a wrapping
 * text area, and hands the text back through getUserInput. showDialog fills the area, either from
 * the caller or from the last accepted input kept in SessionStorage, and then shows the dialog.
 * getUserInput, called afterwards, returns the text only when the dialog result is OK, and it
 * saves that text for the next showing. A document listener keeps the Generate button enabled only
 * while the text has non-blank content.
 */
package com.valtevik.positron.core.positron.actions.dialog.impl;

import com.valtevik.positron.core.positron.actions.dialog.GenerateNewDocumentContentHandler;
import com.valtevik.positron.core.positron.actions.dialog.SessionStorage;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Optional;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.WorkspaceUtilities;
import ro.sync.exml.workspace.api.standalone.ui.OKCancelDialog;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * Generate new document dialog
 * 
 */
public class SwingGenerateNewTopicDialog extends OKCancelDialog
    implements GenerateNewDocumentContentHandler {

  /**
   * Generated <code>serialVersionUID</code>.
   */
  private static final long serialVersionUID = 1L;
  
  /** The text area. */
  private final JTextArea text = OxygenUIComponentsFactory.createTextArea("text/plain");

  /** The hint label. */
  private final JLabel hintLabel = new JLabel();
  
  /** The hint message */
  private static final String HINT_MESSAGE = "<html>%s<br/>The generated content can be saved afterwards for future use.</html>";
  /**
   * The constructor uses these when it receives a null title or a null description; an empty
   * string is kept as given.
   */
  private static final String FALLBACK_TITLE = "Generate Document";
  private static final String FALLBACK_DESCRIPTION = "Generate a new document from the content provided below.";


  public SwingGenerateNewTopicDialog(String dialogTitle, String dialogDescription) {
    // The owner frame comes from the plugin workspace when one exists and is null otherwise, and a
    // null title falls back to FALLBACK_TITLE.
    super(
        Optional.ofNullable(PluginWorkspaceProvider.getPluginWorkspace())
            .map(WorkspaceUtilities::getParentFrame)
            .map(JFrame.class::cast).orElse(null), //$NON-NLS-1$
        Optional.ofNullable(dialogTitle)
            .orElse(FALLBACK_TITLE), //$NON-NLS-1$
        true);

    setResizable(true);
    
    // The description goes into the HTML template ahead of the fixed save note, so a null
    // description gives the fallback sentence, a line break, then that note.
    hintLabel.setText(String.format(HINT_MESSAGE, Optional.ofNullable(dialogDescription).orElse(FALLBACK_DESCRIPTION)));
    text.setLineWrap(true);
    // Every insertion, removal or attribute change re-evaluates the OK button, so its state
    // follows the current text.
    text.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void removeUpdate(DocumentEvent e) {
        updateOkButtonState();
      }

      @Override
      public void insertUpdate(DocumentEvent e) {
        updateOkButtonState();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        updateOkButtonState();
      }
    });

    initLayout();
  }
  
  /**
   * Inits the layout of the dialog.
   */
  private void initLayout() {
    GridBagLayout gbLayout = new GridBagLayout();
    setLayout(gbLayout);
    
    GridBagConstraints cst = new GridBagConstraints();
    
    cst.insets = new Insets(0, 0, 0, 0);

    cst.gridx = 0;
    cst.gridy = 0;
    cst.anchor = GridBagConstraints.WEST;
    cst.fill = GridBagConstraints.HORIZONTAL;

    getContentPane().add(hintLabel, cst);

    // The second row gets a 7-pixel gap above it and weights of 1, so the scroll pane, not the
    // label, takes any extra space when the dialog is resized.
    cst.insets.top = 7;
    cst.gridy++;

    cst.weightx = 1;
    cst.weighty = 1;
    cst.fill = GridBagConstraints.BOTH;

    JScrollPane scrollPane = OxygenUIComponentsFactory.createScrollPane(text, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    // This sets the text area's starting size, which pack then uses to size the whole dialog.
    scrollPane.setPreferredSize(new Dimension(500, 300));
    getContentPane().add(scrollPane, cst);
    
    setOkButtonText("Generate");
    pack();
  }

  /**
   * Shows the dialog.
   * 
   * @param initialContent The initial content. May be null.
   */
  public void showDialog(String initialContent) {
    // Null or blank initial content means the last accepted input is reused, and selecting all of
    // it lets the user replace it just by typing.
    if (initialContent == null || initialContent.trim().isEmpty()) {
      String lastText = SessionStorage.getInstance().getValue(SessionStorage.KEY_USER_INPUT_GENERATE_FILE);
      if (lastText != null) {
        text.setText(lastText);
        text.selectAll();
      }
    } else {
      text.setText(initialContent);
    }

    // This covers the case where no text was set, so the listener never fired; with no stored
    // input, the area stays empty and the button disabled.
    updateOkButtonState();

    setVisible(true);
  }

  @Override
  public String getUserInput() {
    String textContent = null;
    // Cancel or close yields null, and only accepted input is returned and stored for the next
    // showDialog.
    if (getResult() == OKCancelDialog.RESULT_OK) {
      textContent = text.getText();
      SessionStorage.getInstance().setValue(SessionStorage.KEY_USER_INPUT_GENERATE_FILE, textContent);
    }

    return textContent;
  }
  
  /**
   * Updates the enabling of the OK button.
   */
  private void updateOkButtonState() {
    String content = text.getText();
    // Whitespace-only text such as "  " counts as empty and disables the button.
    getOkButton().setEnabled(content != null && !content.trim().isEmpty());
  }
}
