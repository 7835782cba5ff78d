/*
 * Builds a preferences page for the retrieval and function-calling options, fills its widgets from
 * the workspace options storage and writes them back on Apply or OK. createContents lays out a
 * master checkbox above a three-column panel of dependent controls, then loadPage reads the stored
 * values and recomputes which controls are enabled. Enabling works as a cascade: the master
 * checkbox gates the whole panel, and further checkboxes gate the read list, limit, confirmation,
 * write list, sandbox field and external fields. Each of the ten option keys read in loadPage is
 * also written in performApply, and performDefaults restores the same fallbacks. A storage
 * listener keeps the confirmation checkbox in step with outside changes until dispose removes it.
 */
package com.valtevik.positron.eclipse.preferences;

import com.valtevik.positron.core.auth.BrowserOpener;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.eclipse.functions.ECToolsExecutor;
import com.valtevik.positron.eclipse.utils.IconsLoader;
import com.valtevik.positron.eclipse.utils.SWTUtils;
import com.valtevik.positron.plugin.util.RAGFunctionsUtil;
import com.valtevik.positron.utilities.functions.FunctionsAndRAGHelperProvider;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionChangedEvent;
import ro.sync.exml.workspace.api.options.WSOptionListener;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;

/**
 * Widget fields stay null until createContents has built them, so the update methods and
 * performDefaults assume createContents has already run.
 */
public class RAGPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	/**
	 * Shared translator that supplies every label, tooltip and message on the page by key.
	 */
	private static final Translator TRANSLATOR = Translator.getInstance();
	
	/**
	 * A list of function loader.
	 */
	private ECToolsExecutor toolsExecutor = new ECToolsExecutor();
	/**
	 * Text area containing the read functions.
	 */
	private Text ragFunctions;
	/**
	 * Text area containing the write functions.
	 */
	private Text writingFunctions;
	
	/**
	 * Kept as a field, unlike the other labels, so its enabled state can follow the
	 * project-retrieval checkbox together with the limit field.
	 */
	private Label limitContentLabel;
	private Button enableRAGCheckBox;
	private Text limitContentTextField;
	private Text retrievalSandboxTextField;
	
	private Button enableExternalRAGCheckBox;
	private Text webHelpFeedbackTokenTextField;
	private Text webHelpFeedbackDescriptionTextField;
	private Button enableProjectWriteCheck;
	private Button askConfirmationRAGCheckbox;
	/**
	 * Registered in createFunctionsDependentOptionsPanel and removed in dispose; it stays null
	 * when the page contents were never created.
	 */
	private WSOptionListener askConfirmationOptionListener;
	
	//Enable / disable functions
	private Button enableFunctionsCheck;
	
	/**
	 * Gates retrievalSandboxTextField, while its own enabled state follows only the master
	 * functions checkbox.
	 */
	private Button projectRetrievalSandboxCheckbox;
	
	/**
	 * Parent of every control the master checkbox governs; unchecking the master disables all
	 * descendants of this panel at once.
	 */
	private Composite functionsDependentOptionsPanel;
	/**
	 * Created with the page object and shared by both flat info buttons; it is disposed in
	 * dispose.
	 */
	private Image smallImage = IconsLoader.loadIcon("/images/Info12.png").createImage();
	
	/**
	 * Nothing is prepared here; all setup happens in createContents.
	 */
	@Override
	public void init(IWorkbench workbench) {
	}

	@Override
	protected Control createContents(Composite parent) {
		// Single-column grid, so the master checkbox sits above the dependent panel.
		Composite mainPanel = SWTUtils.createGridComposite(parent, 1, 0, 0);
		
		enableFunctionsCheck = SWTUtils.createCheckBox(mainPanel, TRANSLATOR.getTranslation("Enable_Rag_Functions"));
		enableFunctionsCheck.setToolTipText(TRANSLATOR.getTranslation("Enable_Rag_Functions_Tooltip"));
		// Toggling the master checkbox recomputes the enabled state of the whole dependent panel.
		enableFunctionsCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateFunctionsDependentComponentsEnablingState();
			}
		});
		
		functionsDependentOptionsPanel = createFunctionsDependentOptionsPanel(mainPanel);
		
		// Must come after the checkbox and panel exist, because loadPage sets selections on their
		// widgets and then recomputes enabling.
		loadPage(PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage());
		return mainPanel;
	}

	/**
	 * Creates the panel with all the options which depend on the "Enable functions" setting.
	 * 
	 * @param parent Parent composite.
	 * 
	 * @return The created component.
	 */
	private Composite createFunctionsDependentOptionsPanel(Composite parent) {
		// Three-column grid; each row below fills its three cells either with one control spanning
		// all three or with a first-cell control plus one spanning two.
		Composite optionPanel =	SWTUtils.createGridComposite(parent, 3, 0);
		optionPanel.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		
		enableRAGCheckBox = SWTUtils.createCheckBox(optionPanel, TRANSLATOR.getTranslation("Enable_Project_Rag"));
		enableRAGCheckBox.setToolTipText(TRANSLATOR.getTranslation("Rag_Project_Checkbox_Explanation"));
		enableRAGCheckBox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateEnableRAGCheckboxDependentComponents();
			}
		});
		// The checkbox takes the first cell and the info button spans the other two, completing
		// the row before the explanation starts a new one.
		GridData data = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		enableRAGCheckBox.setLayoutData(data);
		Button infoButon = SWTUtils.createPushButtonFlat(optionPanel, smallImage);
		infoButon.setToolTipText(TRANSLATOR.getTranslation("Read_more"));
		infoButon.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Opens a help page in the browser; nothing on the page changes.
				new BrowserOpener().openWebpage("https://docs.example/user-guide/ai-preferences.html#section_enabling-RAG");
			}
		});
		
		data = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		data.horizontalSpan = 2;
		infoButon.setLayoutData(data);
	    
		// Two translated texts joined by a newline form one multi-line explanation.
		String ragExplanation = TRANSLATOR.getTranslation("Rag_Explanation") + "\n" + TRANSLATOR.getTranslation("Rag_Functions_List");
		// The cast to GridData on the next line depends on this helper having set grid layout
		// data; any other layout data type would throw ClassCastException.
		Label ragExplanationLabel = SWTUtils.createGridMultiLineLabel(optionPanel, 300, -1, 3);
		ragExplanationLabel.setText(ragExplanation);
		((GridData)ragExplanationLabel.getLayoutData()).horizontalIndent = 15;
		
		// The helper's own GridData is fetched and extended with an indent and a full-row span
		// rather than replaced, so whatever size it set is kept.
		ragFunctions = SWTUtils.createGridTextField(optionPanel, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP, 300, 90);
		data = (GridData) ragFunctions.getLayoutData();
		data.horizontalIndent = 15;
		data.horizontalSpan = 3;
		ragFunctions.setLayoutData(data);
		// Filled once at creation with the read functions (flag true); this list is never written
		// to storage.
		ragFunctions.setText(RAGFunctionsUtil.createRAGFunctionsEnumeration(toolsExecutor, true));
		
	    askConfirmationRAGCheckbox = SWTUtils.createCheckBox(optionPanel, TRANSLATOR.getTranslation("Ask_confirm_functions"));
		data = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		data.verticalIndent = 10;
		data.horizontalIndent = 15;
		data.horizontalSpan = 3;
		askConfirmationRAGCheckbox.setLayoutData(data);
		
		WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
		// Lets a change to the confirmation option made elsewhere update the checkbox while the
		// page is open; the value is reread from storage with true as the fallback, and any string
		// other than true unchecks the box.
		askConfirmationOptionListener = new WSOptionListener("oxygen.positron.plugin.ask.confirmation.rag") {
			@Override
			public void optionValueChanged(WSOptionChangedEvent arg0) {
				String value = optionsStorage.getOption("oxygen.positron.plugin.ask.confirmation.rag", Boolean.toString(true));
				askConfirmationRAGCheckbox.setSelection(Boolean.parseBoolean(value));
			}
		};
		// Paired with the removal in dispose, which ends these callbacks when the page goes away.
		optionsStorage.addOptionListener(askConfirmationOptionListener);
		
		limitContentLabel = SWTUtils.createLabel(optionPanel, TRANSLATOR.getTranslation("Limit_Content_Rag") + ":");
	    data = new GridData(SWT.NONE, SWT.CENTER, false, false);
		data.horizontalIndent = 15;
	    limitContentLabel.setLayoutData(data);
	
	    // Takes the two cells after its label; performApply stores whatever text is here and
	    // loadPage shows the stored text back.
	    limitContentTextField = SWTUtils.createGridTextField(optionPanel);
	    limitContentTextField.setToolTipText(TRANSLATOR.getTranslation("RAG_Limit_Tooltip"));
	    data = new GridData(SWT.FILL, SWT.NONE, true, false);
	    data.horizontalSpan = 2;
	    limitContentTextField.setLayoutData(data);
		
		enableExternalRAGCheckBox = SWTUtils.createCheckBox(optionPanel, TRANSLATOR.getTranslation("External_RAG_sources"));
		data = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		data.horizontalSpan = 3;
		enableExternalRAGCheckBox.setLayoutData(data);
		
		// Looks only at this checkbox, not the master: this checkbox can be clicked only while
		// enabled, and it is enabled only when the master is checked.
		enableExternalRAGCheckBox.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				webHelpFeedbackTokenTextField.setEnabled(enableExternalRAGCheckBox.getSelection());
				webHelpFeedbackDescriptionTextField.setEnabled(enableExternalRAGCheckBox.getSelection());
			};
		});

		Label wbTokenLabel = SWTUtils.createLabel(optionPanel, TRANSLATOR.getTranslation("Webhelp_Token_Label"));
		data = new GridData(SWT.NONE, SWT.CENTER, false, false);
		data.horizontalIndent = 15;
		wbTokenLabel.setLayoutData(data);
		
		webHelpFeedbackTokenTextField = SWTUtils.createGridTextField(optionPanel);
		webHelpFeedbackTokenTextField.setToolTipText(TRANSLATOR.getTranslation("Webhelp_Token_Tooltip"));
	    // Fills the third cell of the token row and shows an explanation dialog instead of opening
	    // a page.
	    Button linkButon = SWTUtils.createPushButtonFlat(optionPanel, smallImage);
	    linkButon.setToolTipText(TRANSLATOR.getTranslation("More_details"));
	    linkButon.addSelectionListener(new SelectionAdapter() {
	    	public void widgetSelected(SelectionEvent e) {
	    		PluginWorkspaceProvider.getPluginWorkspace().showInformationMessage(TRANSLATOR.getTranslation("Oxygen_feedback_token_explanation"));
	    	};
	    });
	    
	    Label descriptionLabel = SWTUtils.createLabel(optionPanel, TRANSLATOR.getTranslation("Webhelp_site_description"));
		data = new GridData(SWT.NONE, SWT.CENTER, false, false);
		data.horizontalIndent = 15;
		descriptionLabel.setLayoutData(data);
	    
	    webHelpFeedbackDescriptionTextField = SWTUtils.createGridTextField(optionPanel);
	    webHelpFeedbackDescriptionTextField.setToolTipText(TRANSLATOR.getTranslation("Oxygen_feedback_RAG_description_tooltip"));
    	data = new GridData(SWT.FILL, SWT.NONE, true, false);
	    data.horizontalSpan = 2;
	    webHelpFeedbackDescriptionTextField.setLayoutData(data);
	    
	    // Gates writingFunctions through updateEnabledForLimitReadWriteAccess.
	    enableProjectWriteCheck = SWTUtils.createCheckBox(optionPanel, TRANSLATOR.getTranslation("Enable_writing_content_in_project"));
	    data = new GridData(SWT.FILL, SWT.CENTER, true, false);
	    data.horizontalSpan = 3;
	    enableProjectWriteCheck.setLayoutData(data);
	    
	    enableProjectWriteCheck.addSelectionListener(new SelectionAdapter() {
	    	@Override
	    	public void widgetSelected(SelectionEvent e) {
	    		updateEnabledForLimitReadWriteAccess();
	    	}
		});
	    
	    String writeExplanation = TRANSLATOR.getTranslation("Project_write_Explanation") + "\n" + TRANSLATOR.getTranslation("Rag_Functions_List");
	    Label writeLabel = SWTUtils.createWrapLabel(optionPanel, writeExplanation);
	    data = new GridData(SWT.FILL, SWT.NONE, true, false);
	    data.horizontalSpan = 3;
	    data.horizontalIndent = 15;
	    writeLabel.setLayoutData(data);
	    
	    writingFunctions = SWTUtils.createGridTextField(optionPanel, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP, 300, 50);
	    // Filled with the write functions (flag false) and, like the read list, never saved.
	    writingFunctions.setText(RAGFunctionsUtil.createRAGFunctionsEnumeration(toolsExecutor, false));
		data = (GridData) writingFunctions.getLayoutData();
		data.horizontalIndent = 15;
		data.horizontalSpan = 3;
		writingFunctions.setLayoutData(data);
	    
	    // Last row: the checkbox in the first cell, the sandbox field spanning the other two.
	    projectRetrievalSandboxCheckbox = SWTUtils.createCheckBox(optionPanel, TRANSLATOR.getTranslation("Project_retrieval_sandbox") + ":");
	    retrievalSandboxTextField = SWTUtils.createGridTextField(optionPanel);
	    retrievalSandboxTextField.setToolTipText(TRANSLATOR.getTranslation("Project_retrieval_sandbox_tooltip"));
    	data = new GridData(SWT.FILL, SWT.CENTER, true, false);
	    data.horizontalSpan = 2;
	    retrievalSandboxTextField.setLayoutData(data);
	    // Toggles the field from this checkbox alone, since it is clickable only while the master
	    // is checked.
	    projectRetrievalSandboxCheckbox.addSelectionListener(new SelectionAdapter() {
	    	@Override
	    	public void widgetSelected(SelectionEvent e) {
	    		retrievalSandboxTextField.setEnabled(projectRetrievalSandboxCheckbox.getSelection());
	    	}
		});
	    
		return optionPanel;
	}

	/**
	 * Unchecked: every descendant of the dependent panel is disabled recursively, labels and info
	 * buttons included, because the selection passed down is false. Checked: only the four
	 * top-level checkboxes are enabled directly, and the cascade through
	 * updateEnableRAGCheckboxDependentComponents and updateEnabledForLimitReadWriteAccess decides
	 * each gated field from its own checkbox.
	 */
	private void updateFunctionsDependentComponentsEnablingState() {
		boolean enable = enableFunctionsCheck.getSelection();
		
		if (enable) {
			enableRAGCheckBox.setEnabled(enable);
			enableExternalRAGCheckBox.setEnabled(enable);
			enableProjectWriteCheck.setEnabled(enable);
			projectRetrievalSandboxCheckbox.setEnabled(enable);
			updateEnableRAGCheckboxDependentComponents();
		} else {
			//enable/disable recursively all children
			SWTUtils.setAllDescendantsEnabled(functionsDependentOptionsPanel, enableFunctionsCheck.getSelection());
		}
	}
	
	/**
	 * These defaults repeat the fallbacks used in loadPage: 15000 and "${pdu}, ${rootMapDirURL}".
	 * Change both places together. The enabled state of every dependent widget is recomputed
	 * at the end.
	 */
	@Override
	protected void performDefaults() {
		enableRAGCheckBox.setSelection(true);
		limitContentTextField.setText(Integer.toString(15000));
		retrievalSandboxTextField.setText("${pdu}, ${rootMapDirURL}");
		enableExternalRAGCheckBox.setSelection(true);
		webHelpFeedbackTokenTextField.setText("");
		webHelpFeedbackDescriptionTextField.setText("");
		enableProjectWriteCheck.setSelection(true);
		askConfirmationRAGCheckbox.setSelection(true);
		enableFunctionsCheck.setSelection(true);
		projectRetrievalSandboxCheckbox.setSelection(true);
		// Both fields are set again by the cascade in the final call, which takes its enabled
		// branch because the master checkbox is now checked.
		webHelpFeedbackTokenTextField.setEnabled(enableFunctionsCheck.getSelection() &&
				enableExternalRAGCheckBox.getSelection());
		webHelpFeedbackDescriptionTextField.setEnabled(enableFunctionsCheck.getSelection() &&
				enableExternalRAGCheckBox.getSelection());
		updateFunctionsDependentComponentsEnablingState();
	}

	/**
	 * Load the page with the values from the storage.
	 * @param optionsStorage 
	 */
	private void loadPage(WSOptionsStorage optionsStorage) {
		// A null storage leaves every widget in its created state and skips the enabling
		// recompute.
		if (optionsStorage != null) {
			// Each boolean option falls back to true when absent, and Boolean.parseBoolean turns
			// any stored value other than a case-insensitive true into false.
			String enableProjectValue = optionsStorage.getOption("oxygen.positron.plugin.enable.project.rag.for.chat.actions", Boolean.toString(true));
			enableRAGCheckBox.setSelection(Boolean.parseBoolean(enableProjectValue));
			
			// The limit is read and shown as text without parsing; 15000 applies only when the key
			// is absent.
			String limitContentValue = optionsStorage.getOption("oxygen.positron.plugin.limit.content.rag", Integer.toString(15000));
			limitContentTextField.setText(limitContentValue);
			
			String sandboxValue = optionsStorage.getOption("oxygen.positron.plugin.retrieval.sandbox.rag", "${pdu}, ${rootMapDirURL}");
			retrievalSandboxTextField.setText(sandboxValue);
			
			String enableExternalRagValue = optionsStorage.getOption("oxygen.positron.plugin.enable.external.rag", Boolean.toString(true));
			enableExternalRAGCheckBox.setSelection(Boolean.parseBoolean(enableExternalRagValue));
			
			String token = optionsStorage.getOption("oxygen.positron.plugin.webhelp.token", "");
			webHelpFeedbackTokenTextField.setText(token);
			
			String description = optionsStorage.getOption("oxygen.positron.plugin.webhelp.site.description", "");
			webHelpFeedbackDescriptionTextField.setText(description);
			
			String enableWriteProject = optionsStorage.getOption("oxygen.positron.plugin.enable.project.write", Boolean.toString(true));
			enableProjectWriteCheck.setSelection(Boolean.parseBoolean(enableWriteProject));
			
			String enableRAGPage = optionsStorage.getOption("oxygen.positron.plugin.enable.rag", Boolean.toString(true));
			enableFunctionsCheck.setSelection(Boolean.parseBoolean(enableRAGPage));
			
			String enableRAGSandbox = optionsStorage.getOption("oxygen.positron.plugin.enable.sandbox.rag", Boolean.toString(true));
			projectRetrievalSandboxCheckbox.setSelection(Boolean.parseBoolean(enableRAGSandbox));
			
			String askConfirmFunctions = optionsStorage.getOption("oxygen.positron.plugin.ask.confirmation.rag", Boolean.toString(true));
			askConfirmationRAGCheckbox.setSelection(Boolean.parseBoolean(askConfirmFunctions));
			
			// Needed because the setSelection calls above fire no selection listeners, so enabled
			// states would otherwise stay as created.
			updateFunctionsDependentComponentsEnablingState();
		}
	}
	
	/**
	 * Example: with the master on and this checkbox off, the read list, limit label, limit field
	 * and confirmation checkbox are disabled, while the call below can still enable the write list
	 * from its own checkbox.
	 */
	private void updateEnableRAGCheckboxDependentComponents() {
		ragFunctions.setEnabled(enableRAGCheckBox.getSelection());
		limitContentTextField.setEnabled(enableRAGCheckBox.getSelection());
		askConfirmationRAGCheckbox.setEnabled(enableRAGCheckBox.getSelection());
		limitContentLabel.setEnabled(enableRAGCheckBox.getSelection());
		updateEnabledForLimitReadWriteAccess();
	}
	
	private void updateEnabledForLimitReadWriteAccess() {
		// The write-function list needs both the functions checkbox and the project-write
		// checkbox. The sandbox checkbox follows the functions checkbox alone, and its text field
		// also needs the sandbox checkbox.
		writingFunctions.setEnabled(enableFunctionsCheck.getSelection() && enableProjectWriteCheck.getSelection());
		projectRetrievalSandboxCheckbox.setEnabled(enableFunctionsCheck.getSelection());
		retrievalSandboxTextField.setEnabled(enableFunctionsCheck.getSelection() && projectRetrievalSandboxCheckbox.getSelection());
		
		// Example: master on and external checkbox off leaves both external fields disabled; both
		// checkboxes on enables them.
		webHelpFeedbackTokenTextField.setEnabled(enableFunctionsCheck.getSelection() && enableExternalRAGCheckBox.getSelection());
		webHelpFeedbackDescriptionTextField.setEnabled(enableFunctionsCheck.getSelection() && enableExternalRAGCheckBox.getSelection());
	}

	/**
	 * Nothing is written when storage is null or no project retrieval helper reports availability,
	 * so in that case every change on the page is dropped without notice.
	 */
	protected void performApply() {
		WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
		boolean isProjectSearchAPIAvailable = FunctionsAndRAGHelperProvider.getProjectRAGHelper() != null &&
				FunctionsAndRAGHelperProvider.getProjectRAGHelper().isRagAvailable();
		
		if (optionsStorage != null && isProjectSearchAPIAvailable) {
			optionsStorage.setOption("oxygen.positron.plugin.enable.project.rag.for.chat.actions", String.valueOf(enableRAGCheckBox.getSelection()));
			// Stored as raw text so loadPage can show it back unchanged.
			optionsStorage.setOption("oxygen.positron.plugin.limit.content.rag", limitContentTextField.getText());
			optionsStorage.setOption("oxygen.positron.plugin.retrieval.sandbox.rag", retrievalSandboxTextField.getText());
			optionsStorage.setOption("oxygen.positron.plugin.webhelp.token", webHelpFeedbackTokenTextField.getText());
			optionsStorage.setOption("oxygen.positron.plugin.webhelp.site.description", webHelpFeedbackDescriptionTextField.getText());
			
			optionsStorage.setOption("oxygen.positron.plugin.enable.external.rag", String.valueOf(enableExternalRAGCheckBox.getSelection()));
			optionsStorage.setOption("oxygen.positron.plugin.enable.project.write", String.valueOf(enableProjectWriteCheck.getSelection()));
			optionsStorage.setOption("oxygen.positron.plugin.ask.confirmation.rag", String.valueOf(askConfirmationRAGCheckbox.getSelection()));
			optionsStorage.setOption("oxygen.positron.plugin.enable.rag", String.valueOf(enableFunctionsCheck.getSelection()));
			optionsStorage.setOption("oxygen.positron.plugin.enable.sandbox.rag", String.valueOf(projectRetrievalSandboxCheckbox.getSelection()));
		}
	}
	
	@Override
	public boolean performOk() {
		// Reports success whether or not performApply wrote anything, so the page closes in both
		// cases.
		performApply();
		return true;
	}
	
	@Override
	public boolean performCancel() {
		// Nothing is rolled back: storage is only written by performApply, so values already
		// applied stay and unapplied edits are dropped.
		return true;
	}
	
	@Override
	public void dispose() {
		// Frees the image made in the field initializer; the null check below covers pages whose
		// contents were never created, where no listener was registered.
		smallImage.dispose();
		if (askConfirmationOptionListener != null) {
			PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().removeOptionListener(askConfirmationOptionListener);
		}
		super.dispose();
	}
}
