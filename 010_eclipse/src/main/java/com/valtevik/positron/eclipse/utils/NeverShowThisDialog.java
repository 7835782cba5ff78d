package com.valtevik.positron.eclipse.utils;

import com.valtevik.positron.eclipse.Translator;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/** This dialog has a message and a check box with 'Never show this again' **/

public class NeverShowThisDialog extends Dialog {

  /**
   * Single method to access translations.
   */
  private static com.valtevik.positron.core.plugin.Translator TRANSLATOR = Translator.getInstance();
  
  /**
   *Ok Cancel Buttons. 
   */
  public static final int OK_CANCEL = 1;
  
  /**
   * Ok Dialog
   */
  public static final int OK = 2;
  
  /**
   * Yes/No Buttons.
   */
  public static final int YES_NO = 3;

  /**
   * The dialog title.
   */
  private String dialogTitle;
  
  /**
   * The dialog message.
   */
  private String message;
  
  /**
   * The check box message
   */
  private String checkboxMessage;

  /**
   * true if the check box was selected
   */
  private boolean neverShowThisAgain = false;

  /**
   * The dialog type.
   */
  private final int type;

  
  /**
   * Constructor.
   * 
   * @param parentShell The parent Shell.
   * @param dialogTitle The dialog title.
   * @param message The message to show.
   * @param type  The message type.
   */
  public NeverShowThisDialog(Shell parentShell, String dialogTitle, String message, int type) {
    // Uses the translated default checkbox text.
    this(parentShell, dialogTitle, message, type, TRANSLATOR.getTranslation("Never_ask_me_again"));
  }
  
  /**
   * Constructor with custom message for checkbox.
   * 
   * @param parentShell The parent shell.
   * @param dialogTitle The dialog title.
   * @param message The message to show.
   * @param type The message type.
   * @param ckMessage The custom message for checkbox.
   */
  public NeverShowThisDialog(Shell parentShell, String dialogTitle, 
      String message, int type, String ckMessage) {
    // A null message or checkbox text leaves that widget out of the dialog area.
    super(parentShell);
    this.dialogTitle = dialogTitle;
    this.message = message;
    this.type = type;
    checkboxMessage = ckMessage;
  }
  
  /**
   * Create the buttons based on the message type.
   * 
   * @param parent The parent composite.
   */
  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    // Any type other than the three constants gives a dialog with no buttons.
    switch (type) {
    case OK_CANCEL:
      // The default JFace buttons are OK and Cancel.
      super.createButtonsForButtonBar(parent);
      break;
    case OK:
      createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
      break;
    case YES_NO:
      // Yes and No reuse the OK and Cancel ids, so open() returns Window.OK or Window.CANCEL as
      // for an OK/Cancel dialog.
      createButton(parent, IDialogConstants.OK_ID, IDialogConstants.YES_LABEL, true);
      createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.NO_LABEL, false);
      break;
    default:
      break;
    }
  }
  
  /**
   * Sets the dialog title.
   * 
   * @param newShell The dialog shell.
   */
  @Override
  protected void configureShell(Shell newShell) {
    newShell.setText(dialogTitle);
    super.configureShell(newShell);
  }
  
  /**
   * Create the dialog main layout. 
   * 
   * @param parent The parent composite.
   * @return The created composite.
   */
  @Override
  protected Control createDialogArea(Composite parent) {
    Composite content = (Composite)super.createDialogArea(parent);
    
    if (message != null) {
      Label text = new Label(content, SWT.WRAP);
      text.setText(message);
      // Fills the width without growing vertically.
      GridData data = new GridData(GridData.FILL, SWT.NONE, true, false);
      // A wrapping label needs a width hint, or it asks for its whole text on one line.
      data.widthHint = 400;
      text.setLayoutData(data);
    }

    if (checkboxMessage != null) {
      Button button = SWTUtils.createCheckBox(content, checkboxMessage);
      button.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          // Tracks each toggle. The value is kept whichever button closes the dialog, including
          // Cancel or No.
          neverShowThisAgain = ((Button) e.widget).getSelection();
        }
      });
      
      GridData data = new GridData(GridData.FILL, SWT.NONE, true, false);
      // Indented so the checkbox sits apart from the message above it.
      data.horizontalIndent = 20;
      data.verticalIndent = 5;
      button.setLayoutData(data);
    }
    return content;
  }
  
  /**
   * @return true if the check box was selected.
   */
  public boolean getNeverShowThisAgain(){
    // Reflects the checkbox even when the dialog was cancelled.
    return neverShowThisAgain;
  }
}
