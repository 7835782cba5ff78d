/*
 * Collects free text from the user for generating a new document, through a resizable modal
 * OK/Cancel dialog. The OK button is enabled only while the text area holds non-whitespace text,
 * and a document listener rechecks this on every edit. showDialog prefills the text and blocks
 * until the dialog closes. getUserInput should be called afterwards: on OK it saves the text in
 * SessionStorage under a fixed key, which the next showDialog uses when it gets no initial
 * content.
 */
package com.valtevik.positron.actions.dialog.impl;

import com.valtevik.positron.actions.dialog.GenerateNewDocumentContentHandler;
import com.valtevik.positron.actions.dialog.SessionStorage;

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

public class SwingGenerateNewTopicDialog extends OKCancelDialog implements GenerateNewDocumentContentHandler {

  private static final long serialVersionUID = 1L;

  private final JTextArea text = OxygenUIComponentsFactory.createTextArea("text/plain");
  
  private final JLabel hintLabel = new JLabel();
  
  /**
   * The %s receives the dialog description. HTML is used so the label can break onto a second
   * line.
   */
  private static final String HINT_MESSAGE = "<html>%s<br/>The generated content can be saved afterwards for future use.</html>";

  private static final String FALLBACK_TITLE = "Generate Document";
  
  private static final String FALLBACK_DESCRIPTION = "Generate a new document from the content provided below.";



  /**
   * Constructor.
   *  
   * @param dialogTitle The title of the Generate dialog.
   * @param dialogDescription The description of the operation which will be executed after the user provides input.
   */
  public SwingGenerateNewTopicDialog(String dialogTitle, String dialogDescription) {
    // A null plugin workspace leaves the dialog without a parent frame. A null title falls back to
    // FALLBACK_TITLE.
    super(Optional.ofNullable(PluginWorkspaceProvider.getPluginWorkspace())
        .map(WorkspaceUtilities::getParentFrame)
        .map(JFrame.class::cast)
        .orElse(null), Optional.ofNullable(dialogTitle).orElse(FALLBACK_TITLE), true);
    
    setResizable(true);

    hintLabel.setText(String.format(HINT_MESSAGE, Optional.ofNullable(dialogDescription).orElse(FALLBACK_DESCRIPTION)));
    
    text.setLineWrap(true);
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
    
    // GridBagLayout copies the constraints on add, so changing the insets now affects only the
    // text area row, giving it a 7 pixel gap below the hint.
    cst.insets.top = 7;
    
    // The text area's scroll pane sits in row 1 with full weight and BOTH fill, so it takes all
    // extra space when the dialog is resized.
    cst.gridy++;
    cst.weightx = 1.0;
    cst.weighty = 1.0;
    cst.fill = GridBagConstraints.BOTH;
    JScrollPane scrollPane = OxygenUIComponentsFactory.createScrollPane(text,
        ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    scrollPane.setPreferredSize(new Dimension(500, 300));
    getContentPane().add(scrollPane, cst);
    
    setOkButtonText("Generate");
    pack();
  }

  @Override
  public void showDialog(String initialContent, boolean selectInitialContent) {
    // Try restoring last content
    if (initialContent != null && !initialContent.trim().isEmpty()) {
      text.setText(initialContent);
      if (selectInitialContent) {
        text.selectAll();
      }
    } else {
      String last = SessionStorage.getInstance().getValue("key.user.input.generate.file");
      if (last != null) {
        text.setText(last);
        text.selectAll();
      }
    }
    // Sets the OK state even when no text was set, since the listener fires only on edits.
    updateOkButtonState();
    setVisible(true);
  }

  @Override
  public String getUserInput() {
    // Returns null for Cancel or close.
    if (getResult() == OKCancelDialog.RESULT_OK) {
      String textContent = text.getText();
      SessionStorage.getInstance().setValue("key.user.input.generate.file", textContent);
      return textContent;
    }
    return null;
  }

  private void updateOkButtonState() {
    String content = text.getText();
    // A whitespace-only text keeps Generate disabled.
    getOkButton().setEnabled(content != null && !content.trim().isEmpty());
  }
}
