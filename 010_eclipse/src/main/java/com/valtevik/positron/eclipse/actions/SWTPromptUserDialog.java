package com.valtevik.positron.eclipse.actions;

import com.valtevik.positron.actions.dialog.GenerateNewDocumentContentHandler;
import com.valtevik.positron.actions.dialog.SessionStorage;
import com.valtevik.positron.eclipse.utils.SWTUtils;
import com.valtevik.workspace.api.eclipse.OxygenEclipseUIComponentsFactory;

import java.util.Optional;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog for the content or the prompt introduced by the user. The prompt
 * is transformed in a new XML document.
 */
public class SWTPromptUserDialog extends Dialog implements GenerateNewDocumentContentHandler {
  
  /**
   * Window title.
   */
  private final String currentTitle;
  
  /**
   * The text area.
   */
  private SourceViewer text;
  
  /**
   * The hint text shown above the text area.
   */
  private final String hintText;
  
  /**
   * Fallback dialog title.
   */
  private static final String FALLBACK_TITLE = "Generate Document";
  
  /**
   * Fallback dialog description.
   */
  private static final String FALLBACK_DESCRIPTION = "Generate a new document from the content provided below.";

  /**
   * The value of the Okay button.
   */
  private String okButtonText;	
  
  /**
   * The content of the prompt provided by the user.
   */
 private String textContent;  
  
  /**
   * Initial content that is loaded in the text area, if it was not loaded from a session storage.
   */
  private String initialContent;
  
  /**
   * Select the initial content. Applies only if {@link #initialContent} is used.
   */
  private boolean selectInitialContent;
  
  /**
   * Constructor.
   * 
   * @param parentShell Parent shell.
   * @param dialogTitle Window title.
   * @param dialogDescription The initial prompt.
   * @param hintButtonText The hint for the use.
   * @param okButtonText The value of the Ok button.
   */
  public SWTPromptUserDialog(Shell parentShell, String dialogTitle, 
                             String dialogDescription,
                             String hintButtonText, String okButtonText) {
    super(parentShell);
    
    // application modal + dialog trim + resizable
    setShellStyle(SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE);
    
    this.okButtonText = okButtonText;
    // The title also forms the session storage key for the last input.
    currentTitle = Optional.ofNullable(dialogTitle).orElse(FALLBACK_TITLE);
    // A null description is replaced by the fallback text, followed by a newline and the hint.
    this.hintText = Optional.ofNullable(dialogDescription).orElse(FALLBACK_DESCRIPTION) + "\n" + hintButtonText;
  }

  @Override
  protected void configureShell(Shell newShell) {
    newShell.setText(currentTitle);
    super.configureShell(newShell);
  }
  @Override
  protected Control createDialogArea(Composite parent) {
    Composite content = (Composite) super.createDialogArea(parent);
    content.setLayout(new GridLayout(1, false));

    SWTUtils.createGridMultiLineLabel(content, 500, SWT.DEFAULT, 1).setText(hintText);

    text = OxygenEclipseUIComponentsFactory.createSourceViewer(content, "text/xml", false, false, true, true,
        true);
    GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
    data.widthHint = 500;
    data.heightHint = 200;
    text.getTextWidget().setLayoutData(data);
    // The OK button's enabled state is recomputed on every edit.
    text.getTextWidget().addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent e) {
        updateOkButtonState();
      }
    });

    // Fill text area async
    Display.getDefault().asyncExec(() -> {
      // Input saved under the same title wins over initialContent and is always fully selected.
      // Dialogs with equal titles share this value.
      String last = SessionStorage.getInstance().getValue("key.user.input.generate.file" + currentTitle.hashCode());
      if (last != null) {
        text.getDocument().set(last);
        text.getTextWidget().selectAll();
      } else {
        // Set initial content if we have no session storage
        if (initialContent != null && !initialContent.trim().isEmpty()) {
          text.getDocument().set(initialContent);

          if (selectInitialContent) {
            text.getTextWidget().selectAll();
          }
        }
      }
      text.refresh();
      updateOkButtonState();
    });

    return content;
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    createButton(parent, IDialogConstants.OK_ID, okButtonText, true);
    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
  }
  
  @Override
  public void showDialog(String initialContent, boolean selectInitialContent) {
    this.initialContent = initialContent;
    this.selectInitialContent = selectInitialContent;
    open();
  }

	/**
	 * {@inheritDoc}
	 * @see org.eclipse.jface.dialogs.Dialog#okPressed()
	 */
	@Override
	protected void okPressed() {
		// Read before super.okPressed closes the dialog and disposes the text widget.
		textContent = text.getDocument().get();
		
		// Saved only on OK, so a cancel keeps the previous session value.
		SessionStorage.getInstance().setValue("key.user.input.generate.file" + currentTitle.hashCode(), textContent);
		super.okPressed();
	}

	@Override
	public String getUserInput() {
		// Stays null unless OK was pressed.
		return textContent;
	}

	/**
	 * Update Ok button status, enabled if we have prompt text.
	 */
  private void updateOkButtonState() {
    String content = text.getDocument().get();
    // Whitespace-only text counts as empty.
    boolean hasText = content != null && !content.trim().isEmpty();
    getButton(IDialogConstants.OK_ID).setEnabled(hasText);
  }

}
