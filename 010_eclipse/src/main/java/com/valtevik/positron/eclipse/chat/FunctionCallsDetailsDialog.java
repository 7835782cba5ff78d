/*
 * Shows a modal, resizable dialog with a markdown view of function-call details that are gathered
 * in a text buffer. The add... methods hand their data to a FunctionCallsDetailsEngine, which
 * calls back into append; append grows the buffer and, while the dialog is open, reloads the text
 * area from it. The text area exists only between createDialogArea and close. Text appended while
 * the dialog is closed is kept in the buffer and shown when the dialog area is built.
 */
package com.valtevik.positron.eclipse.chat;

import com.valtevik.positron.plugin.chat.FunctionCallsDetailsDialogInterface;
import com.valtevik.positron.plugin.chat.FunctionCallsDetailsEngine;
import com.valtevik.workspace.api.eclipse.OxygenEclipseUIComponentsFactory;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog used to display details about the function calls.
 */
public class FunctionCallsDetailsDialog extends Dialog
    implements FunctionCallsDetailsDialogInterface {

  /**
   * Text that contains each "content" element from the "messages" structure from the request.
   */
  private StringBuilder functionCallsText = new StringBuilder();
  /**
   * Text area that is displaying the content.
   */
  private SourceViewer functionCallsTextArea;

  /**
   * Engine used to set the text before the dialog was opened.
   */
  private FunctionCallsDetailsEngine functionCallsDetailsEngine = new FunctionCallsDetailsEngine() {
    // The engine's output is routed to the dialog's own append, so every piece the engine produces
    // goes into the shared buffer.
    protected void append(String newContent) {
      FunctionCallsDetailsDialog.this.append(newContent);
    };
  };

  /**
   * Reads the buffer, not the widget, so it works whether or not the dialog is open.
   */
  public String getActualContent() {
    return functionCallsText.toString();
  }
  
  /**
   * Constructor.
   *
   * @param shell The shell in which to create this dialog.
   * @param functionCallsText Text that contains each "content" element from the "messages" 
   *                          structure from the request.
   */
  public FunctionCallsDetailsDialog(Shell shell, String functionCallsText) {
    super(shell);
    // APPLICATION_MODAL blocks input to other windows of the application while the dialog is open.
    int style = SWT.DIALOG_TRIM | SWT.RESIZE | SWT.BORDER | SWT.APPLICATION_MODAL;
    setShellStyle(style);
    // A null initial text leaves the buffer empty instead of appending the word "null".
    if(functionCallsText != null) {
      this.functionCallsText.append(functionCallsText);
    }
  }

  /**
   * @see org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets.Shell)
   */
  @Override
  protected void configureShell(Shell newShell) {
    newShell.setText(TRANSLATOR.getTranslation("Ai_Function_Calls_Details"));
    super.configureShell(newShell);
  }
  
  /**
   * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
   */
  @Override
  protected Control createDialogArea(Composite parent) {
    Composite composite = (Composite)super.createDialogArea(parent);
    composite.setLayout(new GridLayout(1, false));

    functionCallsTextArea = 
        OxygenEclipseUIComponentsFactory.createSourceViewer(
            composite, 
            "text/markdown",
            true, true, true, false, true);
    GridData gdForFunctionCallsTextArea = new GridData(GridData.FILL_BOTH);
    // These hints set the initial size of the text area at 600 by 500; FILL_BOTH lets it grow when
    // the dialog is resized.
    gdForFunctionCallsTextArea.widthHint = 600;
    gdForFunctionCallsTextArea.heightHint = 500;
    functionCallsTextArea.getTextWidget().setLayoutData(gdForFunctionCallsTextArea);
    // Loads everything gathered before the dialog was opened.
    functionCallsTextArea.getDocument().set(functionCallsText.toString());
    OxygenEclipseUIComponentsFactory.changeContentType(functionCallsTextArea, "text/markdown");
    return composite;
  }
  
  @Override
  public boolean close() {
    // Clearing the reference makes later append calls only grow the buffer instead of touching a
    // disposed widget.
    this.functionCallsTextArea = null;
    return super.close();
  }
  
  /**
   * Append text to the displayed content.
   * 
   * @param newContent New content to be added.
   */
  public void append(String newContent) {
    this.functionCallsText.append(newContent);
    if(functionCallsTextArea != null) {
      // The whole document is replaced with the full buffer, so the view always equals the buffer.
      functionCallsTextArea.getDocument().set(functionCallsText.toString());
    }
  }
  
  @Override
  protected void buttonPressed(int buttonId) {
  	// The Close button is turned into a cancel, which closes the dialog.
  	if (IDialogConstants.CLOSE_ID == buttonId) {
  	  cancelPressed();
  	}
    // The JFace base handler acts only on the OK and Cancel ids.
    super.buttonPressed(buttonId);
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    // The only button in the bar is Close.
    createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, false);
  }

  /**
   * The engine formats the list and passes the result to append.
   */
  public void addAllFunctionCalls(List<String> functionCalls) {
    functionCallsDetailsEngine.addAllFunctionCalls(functionCalls);
  }
  
  public void addFunctionExecutionStarted(String functionName, String answer) {
    functionCallsDetailsEngine.addFunctionExecutionStarted(functionName, answer);
  }

  public void addFunctionExecutionResult(String functionCallResponse) {
    functionCallsDetailsEngine.addFunctionExecutionResult(functionCallResponse);
  }

  public void addFunctionCallError(String message) {
    functionCallsDetailsEngine.addFunctionCallError(message);
  }

  /* (non-Javadoc)
   * @see com.valtevik.positron.plugin.chat.FunctionCallsDetailsDialogInterface#getFunctionDetails()
   */
  public String getFunctionDetails() {
    // Reads the text widget, so it needs the dialog area to be created and not yet closed.
    return functionCallsTextArea.getTextWidget().getText();
  }
}
