package com.valtevik.positron.eclipse.recordexamples;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.eclipse.utils.SWTUtils;
import com.valtevik.positron.plugin.recordexamples.StartRecordingDialogInterface;
import com.valtevik.workspace.api.eclipse.OxygenEclipseUIComponentsFactory;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog to get the instructions the recording must be formatted for.
 */
public class StartRecordingDialog extends Dialog implements StartRecordingDialogInterface {
  /**
   * Get the localized plugin translation
   */
  private static final Translator TRANSLATOR = Translator.getInstance();
  
  /**
   * This is the preferred width of the area that contains the instructions text.
   */
  private static final int DESCRIPTION_AREA_PREFERRED_WIDTH = 475;
  
  /**
   * This is the preferred height of the area that contains the instructions text.
   */
  private static final int DESCRIPTION_AREA_PREFERRED_HEIGHT = 150;
  
  /**
   * The text widget where the prompt is provided
   */
  private SourceViewer instructionsArea;
  
  /**
   * User text content
   */
  private String description;

  /**
   * Constructor.
   */
  public StartRecordingDialog() {
    super(Display.getDefault().getActiveShell());
    // Modal and resizable, with a close box and title bar.
    setShellStyle(SWT.CLOSE | SWT.APPLICATION_MODAL | SWT.BORDER | SWT.TITLE | SWT.RESIZE);
  }
  
  /**
   * {@inheritDoc}
   * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
   */
  @Override
  protected void configureShell(Shell newShell) {
    newShell.setText(TRANSLATOR.getTranslation("Start_recording_dialog_title"));
    super.configureShell(newShell);
  }

  /**
   * {@inheritDoc}
   * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
   */
  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    createButton(parent, IDialogConstants.OK_ID, TRANSLATOR.getTranslation("Start_recording"), true);
    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false );
  }
  
  /**
   * {@inheritDoc}
   * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
   */
  @Override
  protected Control createDialogArea(Composite parent) {
    Composite content = (Composite) super.createDialogArea(parent);
    GridLayout layout = new GridLayout(1, false);
    layout.marginWidth = 10;
    layout.marginHeight = 10;
    content.setLayout(layout);
    GridData data;
    
    // ----------------------------------------------------------------------------------
    //------------------------------- Generation section ---------------------------------
    //----------------------------------------------------------------------------------

    //----------------------------- Prompt information -------------------------
    data = new GridData(SWT.FILL, 0, true, false);
    // Wrap labels need a width hint to wrap instead of stretching the dialog into one long line.
    data.widthHint = DESCRIPTION_AREA_PREFERRED_WIDTH;
    SWTUtils.createWrapLabel(content, TRANSLATOR.getTranslation("Provide_instructions_for_which_to_add_examples"))
      .setLayoutData(data);
    
    // Info message 2
    data = new GridData(SWT.FILL, 0, true, false);
    data.verticalIndent = 5;
    data.widthHint = DESCRIPTION_AREA_PREFERRED_WIDTH;
    SWTUtils.createLabelBold(content, TRANSLATOR.getTranslation("For_example")).setLayoutData(data);
    
    // Prompt example
    data = new GridData(SWT.FILL, 0, true, false);
    data.verticalIndent = 10;
    data.widthHint = DESCRIPTION_AREA_PREFERRED_WIDTH;
    SWTUtils.createLabelItalic(content, TRANSLATOR.getTranslation("Instructions_dialog_example")).setLayoutData(data);

    //----------------------------- Prompt text area -------------------------
    instructionsArea = OxygenEclipseUIComponentsFactory.createSourceViewer(
        content,                                 // parent
        "text/plain", // content type
        true,                                    // editable
        false,                                   // non-editable select-able in the preview
        true,                                    // add preview
        true,                                    // add preview as tab
        true                                     // compact form
        );
    // Style it
    data = new GridData(SWT.FILL, 0, true, false);
    data.verticalIndent = 10;
    // Preferred size for the text widget; it may widen with the dialog but does not grab extra
    // height.
    data.heightHint = DESCRIPTION_AREA_PREFERRED_HEIGHT;
    data.widthHint = DESCRIPTION_AREA_PREFERRED_WIDTH;
    instructionsArea.getTextWidget().setLayoutData(data);
    
    data = new GridData(SWT.FILL, 0, true, false);
    data.widthHint = DESCRIPTION_AREA_PREFERRED_WIDTH;
    SWTUtils.createWrapLabel(content, TRANSLATOR.getTranslation("Application_will_record_changes_in_docs")).setLayoutData(data);
    
    return content;
  }
  
  /**
   * @see com.valtevik.positron.plugin.recordexamples.StartRecordingDialogInterface#showDialog()
   */
  @Override
  public int showDialog() {
    // Show & configure dialog
    int open = this.open();
    // Window.OK and IDialogConstants.OK_ID are both 0, so the start button maps to 1, while cancel
    // or closing the window maps to 0.
    return (open == IDialogConstants.OK_ID) ? 1 : 0;
  }
  
  /**
   * @see com.valtevik.positron.plugin.recordexamples.StartRecordingDialogInterface#getPromptDescription()
   */
  @Override
  public String getPromptDescription() {
    // Null until OK has been pressed; afterwards holds the text read at the last OK press.
    return description;
  }
  
  /**
   * {@inheritDoc}
   * @see org.eclipse.jface.dialogs.Dialog#okPressed()
   */
  @Override
  protected void okPressed() {
    // Never allow an empty description - show error mesage and exit
    description = instructionsArea.getDocument().get();
    // Only zero-length text is rejected; whitespace-only text passes.
    if(description.isEmpty()) {
      SWTUtils.showErrorMessage(TRANSLATOR.getTranslation("Instructions_mandatory"));
      // Returning without calling super keeps the dialog open for another try.
      return;
    } 
    
    // Handle the OK press action normally
    super.okPressed();
 
  }
}
