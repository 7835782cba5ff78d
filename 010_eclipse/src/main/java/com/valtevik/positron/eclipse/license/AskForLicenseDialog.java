/*
 * Modal JFace dialog where the user pastes a license key, sees the signature of the current
 * license and can remove it, and can open web pages for a trial or a purchase. The caller uses
 * show, which stores the license info provider and the removal callback before open() builds the
 * widgets, because building the signature field reads the provider. Each edit of the key area
 * copies its text into licenseText and turns the Register (OK) button on or off, and
 * getLicenseText returns that text after the dialog closes. Confirming a removal clears the
 * signature field, disables Remove and notifies the callback.
 */
package com.valtevik.positron.eclipse.license;

import com.valtevik.positron.core.auth.BrowserOpener;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.eclipse.utils.SWTUtils;
import com.valtevik.positron.plugin.license.AskForLicenseDialogInterface;
import com.valtevik.positron.plugin.license.LicenseInfoProvider;
import com.valtevik.positron.plugin.license.LicenseRemovedCallback;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog shown to obtain a Positron AI license key
 */
public class AskForLicenseDialog extends Dialog implements AskForLicenseDialogInterface {

	/**
	 * Used to open Web pages in the default browser
	 */
	private final BrowserOpener browserOpener = new BrowserOpener();

	/**
	 * Translator instance.
	 */
	private static final Translator I18N = Translator.getInstance();
	
	/**
	 * Area where the license text must be entered
	 */
	private Text licenseTextArea = null;
	
	/**
	 * The entered text.
	 */
	private String licenseText = null;

	/**
	 * The button and text field that give information about the actual user license.
	 */
	private Button removeButton;
	/**
	 * Read-only field holding the signature of the current license, cleared when the user confirms
	 * removal.
	 */
	private Text sgnField = null;

	/**
	 * Notified only after the user confirms the removal question; it is set by show before the
	 * widgets exist.
	 */
	private LicenseRemovedCallback callback;

	/**
	 * Must be set by show before open(), because createLicenseTextPanel asks it for the current
	 * signature while building the dialog area.
	 */
	private LicenseInfoProvider licenseInfoProvider;
	
	
	/**
	 * Constructor
	 */
	public AskForLicenseDialog() {
		// Parents the dialog on the shell that is active on the default display at construction
		// time.
		super(Display.getDefault().getActiveShell());
		// Title bar with close box, resizable, and application modal, so other windows of the
		// application get no input while the dialog is open.
		setShellStyle(SWT.DIALOG_TRIM|SWT.WRAP|SWT.RESIZE|SWT.APPLICATION_MODAL);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText(I18N.getTranslation("Positron_AI_License_Dialog_Title"));
		super.configureShell(newShell);
	}
	

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    // Create OK button
    createButton(parent, IDialogConstants.OK_ID, I18N.getTranslation("Register"), true).setEnabled(false);
    // Cancel uses the stock JFace label, while OK carries the translated Register text and starts
    // disabled until a key is typed or pasted.
    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
  }
  
  
  /**
   * Shows the dialog
   * 
   * @return <code>true</code> if the user confirmed the dialog
   */
  public boolean show(LicenseInfoProvider licenseInfoProvider, LicenseRemovedCallback callback) {
    this.licenseInfoProvider = licenseInfoProvider;
    this.callback = callback;
    // Blocks until the dialog closes and returns true only for Register; Cancel or closing the
    // window gives false.
    return open() == IDialogConstants.OK_ID;
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite composite = (Composite) super.createDialogArea(parent);
    
    // The order of these two calls sets the vertical order: the ways to get a key appear above the
    // paste area.
    createObtainLicenseKeyPanel(composite);
    createLicenseTextPanel(composite);
    
    return composite;
  }
      
  /**
   * Builds the panel with the area the user should paste his key 
   * 
   * @param parent parent composite
   */
  private void createLicenseTextPanel(Composite parent) {
    final int columnsNumber = 2;
    Composite licenseTextPanel = 
        SWTUtils.createGridComposite(parent, columnsNumber, 0, 0);
    
    // verticalIndent adds 10 pixels between this panel and the panel above it.
    GridData data = new GridData(SWT.LEFT, 0, true, false);
    data.verticalIndent = 10;
    licenseTextPanel.setLayoutData(data);

    
    // Header.
    SWTUtils.createLabel(licenseTextPanel, I18N.getTranslation("Positron_AI_License_Info"))
        .setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
    
    // Button to paste the clipboard contents in the text area
    Button pasteButton = SWTUtils.createPushButton(licenseTextPanel, I18N.getTranslation("Paste"));
    pasteButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Inserts the clipboard text at the caret; the resulting modify event updates licenseText
        // and the Register button, just as typing does.
        licenseTextArea.paste();
      }
    });
    pasteButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
    
    // License text area.
    licenseTextArea = SWTUtils.createGridTextField(licenseTextPanel, SWT.MULTI|SWT.H_SCROLL|SWT.V_SCROLL, 500, 260);
    ((GridData)licenseTextArea.getLayoutData()).horizontalSpan = 2;
    licenseTextArea.addModifyListener(e -> {
      licenseText = licenseTextArea.getText();
      // Register is enabled for any non-empty text, so text made only of spaces still enables it.
      getButton(IDialogConstants.OK_ID).setEnabled(!licenseText.isEmpty());
    });

    // SGN keys of the current license
    Label currentSGNLabel = SWTUtils.createLabel(licenseTextPanel, I18N.getTranslation("License_Signature_Label") + ":");
    data = new GridData(SWT.FILL, 0, true, false);
    data.horizontalSpan = 2;
    // Spanning both columns puts the signature field and the Remove button on the row below the
    // label.
    currentSGNLabel.setLayoutData(data);
    
    sgnField =  SWTUtils.createGridTextField(licenseTextPanel);
    sgnField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    sgnField.setEditable(false);
    // Uses the label's foreground so the read-only field does not look greyed out.
    sgnField.setForeground(currentSGNLabel.getForeground());
    // Show the signature of the current license
    String licenseSignature = licenseInfoProvider.getLicenseSignature();
    // The provider must return a non-null signature, since both setText and the isBlank check
    // below use it.
    sgnField.setText(licenseSignature);
    
    // Remove button
    removeButton = SWTUtils.createPushButton(licenseTextPanel, I18N.getTranslation("Remove"));
    removeButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
    removeButton.addSelectionListener(new SelectionAdapter() {
    
      @Override
      public void widgetSelected(SelectionEvent e) {
        boolean wasRemoveOperationConfirmed = MessageDialog.openQuestion(Display.getDefault().getActiveShell(),
                            I18N.getTranslation("Remove_License_Dialog_Title"), 
                            I18N.getTranslation("Remove_License_Dialog_Question"));
        if (wasRemoveOperationConfirmed) {
          sgnField.setText("");
          // The field is cleared and the button disabled before the callback runs, so the dialog
          // already shows no current license when the callback is notified.
          removeButton.setEnabled(false);
          callback.licenseRemoved();
        }
      }
    });
    
    // Remove starts enabled only when the signature has a non-whitespace character; both "" and "
    // " disable it.
    removeButton.setEnabled(!licenseSignature.isBlank());
  }
  
  /**
   * @return The entered text that is the actual user license key. Can be
   * <code>null</code> if no key was entered.
   */
  @Override
  public String getLicenseText() {
    // Stays null until the key area is first modified; after text is typed and then deleted it is
    // the empty string.
    return licenseText;
  }
  
  /**
   * Creates the panel with steps to obtain a license key
   * 
   * @param parent Parent component.
   */
  private void createObtainLicenseKeyPanel(Composite parent) {
    int panelColumns = 2;
    // Two columns: a description label on the left and its button on the right for each way to get
    // a key.
    Composite licenseTextPanel = SWTUtils.createGridComposite(parent, panelColumns, 0, 0);
    licenseTextPanel.setLayoutData(new GridData(SWT.FILL, 0, true, false));
    
    GridData data;
    Label explanationLabel = SWTUtils.createLabel(licenseTextPanel, 
        I18N.getTranslation("Obtain_license_key_in_following_ways") + ":");
    data = new GridData(SWT.FILL, SWT.CENTER, true, false);
    // The introductory label spans both columns, so the label/button pairs below it start on new
    // rows.
    data.horizontalSpan = 2;
    explanationLabel.setLayoutData(data);

    SWTUtils.createLabel(licenseTextPanel, "- " + I18N.getTranslation("Request_free_trial_license_key"))
    .setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    
    Button trialButton = SWTUtils.createPushButton(licenseTextPanel, I18N.getTranslation("Request_trial") + "...");
    trialButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Opens the trial request page in the default browser; the dialog stays open.
        browserOpener.openWebpage("https://www.product-vendor.example/ai_positron/register.html#trial-ai-positron-enterprise");
      }
    });
    
    data = new GridData(SWT.FILL, SWT.CENTER, false, false);
    // Both buttons get the same width hint so they line up under each other.
    data.widthHint = 100;
    trialButton.setLayoutData(data);

    SWTUtils.createLabel(licenseTextPanel, "- " +  I18N.getTranslation("Purchase_12_Months_Subscription"))
    .setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    
    Button buyNowButton = SWTUtils.createPushButton(licenseTextPanel, I18N.getTranslation("Buy_now") + "...");
    buyNowButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Opens the purchase page in the default browser; the dialog stays open.
        browserOpener.openWebpage("https://www.product-vendor.example/ai_positron/buy.html?licenseType=enterprise");
      }
    });

    data = new GridData(SWT.FILL, SWT.CENTER, false, false);
    data.widthHint = 100;
    buyNowButton.setLayoutData(data);
    
  }

}
