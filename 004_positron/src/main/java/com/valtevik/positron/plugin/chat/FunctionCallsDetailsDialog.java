/*
 * Keeps a growing Markdown record of function calls in a read-only, word-wrapped text area inside
 * a modal dialog. Each interface method is forwarded to a FunctionCallsDetailsEngine, whose append
 * writes straight into that text area. The engine does the formatting and the dialog only stores
 * and shows the text. getFunctionDetails returns everything appended so far. Appends need the text
 * area, which initLayout creates during construction, right after the engine.
 */
package com.valtevik.positron.plugin.chat;

import java.awt.Dimension;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.ui.OKCancelDialog;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * Dialog used for displaying function calls details.  
 */
public class FunctionCallsDetailsDialog extends OKCancelDialog implements FunctionCallsDetailsDialogInterface {

  /**
   * Minimum size of the dialog.
   */
  private static final Dimension MIN_DIALOG_SIZE = new Dimension(400, 500);

  /**
   * Preffered size of the dialog.
   */
  private static final Dimension PREFFERRED_SIZE = new Dimension(600, 550);
  
  /**
   * Text area for displaying the function calls details.
   */
  private JTextArea functionCallsTextArea;

  /**
   * Function call details engine used to write function call details.
   */
  private FunctionCallsDetailsEngine functionCallsDetailsEngine;

  /**
   * Constructor.
   */
  public FunctionCallsDetailsDialog() {
    // With no plugin workspace the dialog gets a null parent frame. The final true makes it modal,
    // and TRANSLATOR is the constant inherited from the implemented interface.
    super(PluginWorkspaceProvider.getPluginWorkspace() != null ?
        (JFrame) PluginWorkspaceProvider.getPluginWorkspace().getParentFrame() : null,
        TRANSLATOR.getTranslation("Ai_Function_Calls_Details"), true);

    // The anonymous engine sends every formatted fragment to this dialog's append, so all engine
    // output ends up in functionCallsTextArea.
    functionCallsDetailsEngine = new FunctionCallsDetailsEngine() {
      @Override
      protected void append(String newContent) {
        FunctionCallsDetailsDialog.this.append(newContent);
      }
    };
    setResizable(true);
    initLayout();
    setMinimumSize(MIN_DIALOG_SIZE);
    setPreferredSize(PREFFERRED_SIZE);
  }

  /**
   * Init the dialog layout.
   */
  private void initLayout() {
    functionCallsTextArea = MessageTextAreaCreator.createMessageTextArea("text/markdown", false);
    JScrollPane scPane = OxygenUIComponentsFactory.createScrollPane(functionCallsTextArea,
        ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    
    functionCallsTextArea.setEditable(false);
    functionCallsTextArea.setLineWrap(true);
    functionCallsTextArea.setWrapStyleWord(true);
    
    scPane.setBorder(BorderFactory.createEmptyBorder());
    scPane.setOpaque(false);

    getContentPane().add(scPane);
    // Only the OK button stays visible, because the dialog shows information and has nothing to
    // cancel.
    getCancelButton().setVisible(false);
  }


  /**
   * Show the dialog.
   */
  public void showDialog() {
    // pack runs before showing so the 600x550 preferred size takes effect. Because the dialog is
    // modal, setVisible blocks until the user closes it.
    pack();
    setVisible(true);
  }
  
  /**
   * Append content to the details text area.
   * 
   * @param newContent New content.
   */
  public void append(String newContent) {
    functionCallsTextArea.append(newContent);
  }
  

  @Override
  public void addAllFunctionCalls(List<String> functionCalls) {
    functionCallsDetailsEngine.addAllFunctionCalls(functionCalls);
  }

  @Override
  public void addFunctionExecutionStarted(String functionName, String params) {
    functionCallsDetailsEngine.addFunctionExecutionStarted(functionName, params);
  }

  @Override
  public void addFunctionExecutionResult(String result) {
    functionCallsDetailsEngine.addFunctionExecutionResult(result);
  }

  @Override
  public void addFunctionCallError(String error) {
    functionCallsDetailsEngine.addFunctionCallError(error);  
  }
  
  @Override
  public String getFunctionDetails() {
    // This is the full text built up by all earlier append calls.
    return functionCallsTextArea.getText();
  }
}
