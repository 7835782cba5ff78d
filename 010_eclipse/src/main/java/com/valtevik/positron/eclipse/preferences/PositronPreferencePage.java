/*
 * Builds the preference page for the plugin's AI features: a context prompt, the folder and
 * exclusions for AI actions, and the XPath functions with their response cache and request
 * notification. createContents lays out the widgets section by section and then calls
 * loadPageState to fill them from the workspace options storage, so every widget field must exist
 * before that call. performApply writes each widget back under the same option keys,
 * performDefaults resets the widgets to the values loadPageState falls back on, and performOk just
 * applies. The exclusion popup menu is rebuilt from the ignored IDs text field each time it opens,
 * and toggled items write their IDs back into that field.
 */
package com.valtevik.positron.eclipse.preferences;

import com.valtevik.positron.core.actions.ExcludedPositronActions;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.eclipse.utils.IconsLoader;
import com.valtevik.positron.eclipse.utils.SWTStyledTextWithPlaceholder;
import com.valtevik.positron.eclipse.utils.SWTTextFieldWithPlaceholder;
import com.valtevik.positron.eclipse.utils.SWTUtils;
import com.valtevik.positron.functions.FunctionsPromptToResponsePO;
import com.valtevik.positron.functions.SaxonAIFunctionExecutor;
import com.valtevik.positron.plugin.AIActionsInfoProvider;
import com.valtevik.positron.plugin.license.DirectConnectionLicenseManager;
import com.valtevik.positron.utilities.json.AIActionDetails;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

import ro.sync.basic.util.NumberParserUtil;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;

/**
 * Positron preference page.
 * 
 */
public class PositronPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	/**
	 * Translator.
	 */
	private static final Translator TRANSLATOR = Translator.getInstance();
	
	/**
	 * Default width for most text field in this panel.
	 */
	public static final int TEXT_FIELD_DEFAULT_WIDTH_LIMIT = 200;
	
	/**
	 * Folder with the additional actions.
	 */
	private Text customActionsFolderField;

	/**
	 * Loads default actions.
	 */
	private Button loadDefaultActionsCheckBox;
	
	/**
	 * Checkbox used to enable/disable the embedded widget.
	 */
	private Button embeddedWidgetCheckbox;
	
	/**
	 * Text field used to configure the AI actions IDs that should be ignored.
	 */
	private Text ignoredActionIDsField;
	
	/**
	 * Contains the context information to send to the AI.
	 */
	private StyledText contextInfoInputField;
	
	/**
	 * Checkbox used to enable/disable XPath functions.
	 */
	private Button enableXPathFunctionsCheckBox;
	
	/**
	 * Checkbox used to enable/disable the cache for functions response.
	 */
	private Button cacheFunctionsReponseCheckBox;
	
	/**
	 * Used to specify the cache size.
	 */
	private Spinner cacheSizeSpinner;
	
	/**
	 * Used for cache size spinner.
	 */
	private Label cacheSizeLabel;
	
	/**
	 * Checkbox used to notify when the number of requests exceeds a limit.
	 */
	private Button notifyAboutRequestsNumberCheckBox;
	
	/**
	 * The number of requests to notify about.
	 */
	private Spinner requestsNumberToNotifySpinner;
	
	/**
	 * Button used to add AI action IDs to filter field.
	 */
	private Button addActionIDsToFilterButton;
	
	/**
	 * Button used to enable Positron features.
	 */
	private Button enablePositronFeaturesCheckBox;
	
	/**
	 * A menu for selecting the AI actions to filter out.
	 */
	private final MenuManager menuMgr = new MenuManager("CustomPopupMenu");
	
	/**
	 * Icon for Browse button.
	 */
	private Image browseImage = IconsLoader.loadIcon("/images/Open16.png").createImage();
	
	/**
	 * Icon for the menu button.
	 */
	private Image showMenuImage = IconsLoader.loadIcon("/images/More16.png").createImage();
	
	/**
	 * Nothing is prepared here; every widget is created in createContents, and the two images are
	 * created when the page object is constructed.
	 */
	@Override
	public void init(IWorkbench workbench) {
	}

	@Override
	protected Control createContents(Composite parent) {
		// A single-column grid stacks the sections vertically; the sections build inner grids with
		// their own column counts.
		Composite mainComposite = SWTUtils.createGridComposite(parent, 1, 0);
		mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// The license panel is added only when the license manager reports that the current
		// license does not cover the connection; otherwise the page opens with the enable
		// checkbox.
		if (!DirectConnectionLicenseManager.getInstance().isCoveredByOxygenEnterpriseLicense()) {
			createDirectConnectionLicensePanel(mainComposite);
		}
		
		enablePositronFeaturesCheckBox = SWTUtils.createCheckBox(mainComposite, TRANSLATOR.getTranslation("Positron_Enable_Checkbox"));
		enablePositronFeaturesCheckBox.setToolTipText(TRANSLATOR.getTranslation("Positron_Enable_Checkbox_Tooltip"));
		
		// A vertical indent of 5 pixels separates the prompt label from the enable checkbox above
		// it.
		Label contextLabel = SWTUtils.createLabel(mainComposite, TRANSLATOR.getTranslation("Context_prompt") + ":"); 
		GridData data = new GridData(SWT.LEFT, SWT.NONE, true, false);
		data.verticalIndent = 5;
		contextLabel.setLayoutData(data);
		// The sample prompt is passed to the placeholder widget as its hint text; the real prompt
		// is set later by loadPageState and saved by performApply.
		contextInfoInputField = new SWTStyledTextWithPlaceholder(mainComposite,
				"E.g.:\n"
		        + "# Project context\n" +
				"The current DITA XML project contains technical documentation for repairing wind turbines.\n" +
				"\n" +
				"# Audience\n" +
				"Our clients are technicians and their understanding of English may vary.\n" +
				"\n" +
				"# Style guide\n" +
				"\n" +
				"There is a set of company-specific Style Guide rules that are important to follow when rewriting or creating new content. The most important rules are:\n" +
				"\n" +
				"- Avoid using metaphors, similes, or other figures of speech.\n" +
				"- Avoid using a long word if a shorter one is sufficient.\n" +
				"- Keep sentences short, eliminating words whenever possible.\n" +
				"- Avoid using passive voice whenever active is possible.",
				true, true).getWidget();
		// A 70 pixel height hint and a 400 pixel width hint give the multi-line prompt a fixed
		// preferred size, so long stored text does not stretch the page, while FILL still lets it
		// widen with the dialog.
		data = new GridData(SWT.FILL, SWT.NONE, true, false);
		data.heightHint = 70;
		data.widthHint = 400;
		contextInfoInputField.setLayoutData(data);
		
		// The wrap label gets the same 400 pixel width hint so long translated text wraps instead
		// of widening the page.
		Label contextInfo = SWTUtils.createWrapLabel(mainComposite, TRANSLATOR.getTranslation("Context_Info_Label")); 
		data = new GridData(SWT.FILL, SWT.NONE, true, false);
		data.widthHint = 400;
		contextInfo.setLayoutData(data);
		
		// Both sections must be built before loadPageState runs, because it writes into the
		// widgets they create.
		addAdditionalActionsSection(mainComposite);
		addAdditionalFunctionsSection(mainComposite);
		
		loadPageState(PluginWorkspaceProvider.getPluginWorkspace());
		
		return mainComposite;
	}

	/**
	 * Create direct connection license information panel.
	 * 
	 * @param parent Parent component.
	 */
	private void createDirectConnectionLicensePanel(Composite parent) {
		Composite localContent = new Composite(parent, SWT.NONE);
		GridLayout localLayout = new GridLayout(3, false);
		localLayout.marginTop = 10;
		localContent.setLayout(localLayout);
		localContent.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
	}
	
	/**
	 * Add the additional actions section.
	 * 
	 * @param parent Parent component.
	 */
	private void addAdditionalActionsSection(Composite parent) {
		// The additional actions panel.
		Composite actionsComposite = SWTUtils.createGridComposite(parent, 3, 0, 0);
		// The actions grid has three columns, label, input and button; rows that need fewer cells
		// use horizontalSpan.
		GridData data = new GridData(SWT.FILL, SWT.NONE, true, false);
		actionsComposite.setLayoutData(data);
		
		Composite section = SWTUtils.createBoldSection(actionsComposite, TRANSLATOR.getTranslation("Actions_agents_and_skills"));
		
		data = new GridData(SWT.FILL, SWT.NONE, true, false);
		// Spanning all three columns puts the bold section title on its own full row.
		data.horizontalSpan = 3;
		data.verticalIndent = 8;
		section.setLayoutData(data);
		
		loadDefaultActionsCheckBox = SWTUtils.createCheckBox(actionsComposite, TRANSLATOR.getTranslation("Load_Default_Actions"));
		
		data = new GridData(SWT.FILL, SWT.NONE, true, false);
		data.horizontalSpan = 3;
		data.verticalIndent = 8;
		loadDefaultActionsCheckBox.setLayoutData(data);
		
		SWTUtils.createLabel(actionsComposite, TRANSLATOR.getTranslation("Actions_Folder_Label") + ":");
		customActionsFolderField = SWTUtils.createGridTextField(actionsComposite, TEXT_FIELD_DEFAULT_WIDTH_LIMIT, -1);
		Button browseDirButton = SWTUtils.createPushButton(actionsComposite, browseImage);
		browseDirButton.setToolTipText("Browse");
		browseDirButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// open returns null when the dialog is cancelled, in which case the folder field
				// keeps its current path.
				DirectoryDialog dd = new DirectoryDialog(getShell(), SWT.OPEN);

				String selection = dd.open();
				if (selection != null) {
					customActionsFolderField.setText(selection);
				}
			}
		});

		// An empty label fills the first column so the folder explanation lines up under the text
		// field and spans the remaining two columns.
		SWTUtils.createLabel(actionsComposite, "");
		Label additionalFolderInfo = SWTUtils.createWrapLabel(actionsComposite, TRANSLATOR.getTranslation("Actions_Folder_Info"));
		data = new GridData(SWT.FILL, SWT.NONE, true, false);
		data.horizontalSpan = 2;
		additionalFolderInfo.setLayoutData(data);
		
		// This label takes the first column; createFilterAndButtonPanel then adds the text field
		// and the menu button as the second and third cells of the same row.
		SWTUtils.createLabel(actionsComposite, TRANSLATOR.getTranslation("Exclude_Actions_Label"));
		
		createFilterAndButtonPanel(actionsComposite);
		
		// Spanning two columns starts the checkbox in the first cell of a new row and leaves the
		// third cell empty.
		embeddedWidgetCheckbox = SWTUtils.createCheckBox(actionsComposite, Translator.getInstance().getTranslation("Embed_Widget_Assistant"));
		data = new GridData(SWT.FILL, SWT.NONE, true, false);
		data.horizontalSpan = 2;
		embeddedWidgetCheckbox.setLayoutData(data);
	}

	/**
	 * Create component filter and button panel
	 * 
	 * @param actionComposite Parent composite.
	 */
	private void createFilterAndButtonPanel(Composite actionComposite) {
		// The hint shows IDs separated by commas; ExcludedPositronActions parses this field's text
		// each time the popup menu is built.
		ignoredActionIDsField = new SWTTextFieldWithPlaceholder(actionComposite, SWT.BORDER, "E.g.: action.translate.to.english, action.create.release.notes");
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = 400;
		ignoredActionIDsField.setLayoutData(data);
		ignoredActionIDsField.setToolTipText(Translator.getInstance().getTranslation("Filter_Actions_By_ID_Tooltip"));
		
		addActionIDsToFilterButton = SWTUtils.createPushButtonFlat(actionComposite, showMenuImage);
		addActionIDsToFilterButton.setToolTipText(TRANSLATOR.getTranslation("Filter_Actions_By_ID_Tooltip_Button"));
		addActionIDsToFilterButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The shared menu manager is emptied and refilled on every click, so the
				// checkmarks match the current field text, including IDs typed by hand since the
				// last opening.
				menuMgr.removeAll();
				populatePopupFilterMenu(menuMgr);
				
				// A new SWT menu is created from the manager for the button and shown at once.
				Menu menu = menuMgr.createContextMenu(addActionIDsToFilterButton);
				
				menu.setVisible(true);
			}
		});
	}
	
	/**
	 * Create the popup menu for excluding actions.
	 * 
	 * @param popupMenu The menu manager.
	 */
	private void populatePopupFilterMenu(IMenuManager popupMenu) {
	    // Holds one submenu per category label, in the order each category first appears among the
	    // actions.
	    List<MenuManager> menus = new ArrayList<>();
	    popupMenu.removeAll();
	    
	    List<AIActionDetails> allCompletionActions = AIActionsInfoProvider.getInstance().getAllCompletionActionsDetails();
	    // One exclusion object parsed from the field text is shared by every item built in this
	    // pass, so toggling several items in a row accumulates into the same ID set.
	    ExcludedPositronActions textFieldExcludedActions = new ExcludedPositronActions(ignoredActionIDsField.getText(), false, null);
	    for (AIActionDetails actionDetails : allCompletionActions) {
	        Action menuItem = createFilterActionForPositronAction(actionDetails, textFieldExcludedActions);

	        // Get or create the menu for this category
	        MenuManager menu = getMenuForCategory(menus, actionDetails.getCategoryId());

	        // Add the action to the menu
	        menu.add(menuItem);

	        // If the menu wasn't found, add it to the list of menus
	        boolean isNewlyCreatedMenu = menus.stream().noneMatch(m -> m.getMenuText().equals(menu.getMenuText()));
	        // The check runs against the list before adding: for a known category
	        // getMenuForCategory returned the listed manager, so nothing is added, and a fresh
	        // manager is added once. Example: actions in categories A, B, A give two submenus,
	        // with A holding two items.
	        if (isNewlyCreatedMenu) {
	            menus.add(menu);
	        }
	    }

	    // Add all menus to the main menu
	    menus.forEach(popupMenu::add);
	}

	/**
	 * @param existingMenus The list of existing menus (categories).
	 * @param categoryId The id of the category
	 */
    private MenuManager getMenuForCategory(List<MenuManager> existingMenus, String categoryId) {
        // Submenus are matched by their text, so actions with a null category and actions whose
        // category is literally "Other" end up in the same submenu.
        String catId = getMenuTextForCategory(categoryId);
        return existingMenus.stream()
            .filter(m -> m.getMenuText().equals(catId))
            .findFirst()
            .orElseGet(() -> new MenuManager(catId));
    }

    /**
     * @return The text to use for a menu from a category
     */
    private String getMenuTextForCategory(String categoryId) {
        // Example: null gives "Other", while "writing" is used unchanged as the submenu text.
        return categoryId != null ? categoryId : "Other";
    }

    /**
	 * Create an action for the specific Positron action.
	 * 
	 * @param positronAIActionDetails The Positron action.
	 * 
	 * @return the added menu item.
	 */
	private Action createFilterActionForPositronAction(AIActionDetails positronAIActionDetails, ExcludedPositronActions textFieldExcludedActions) {
		Action action = createFilterMenuAction(positronAIActionDetails, textFieldExcludedActions);
		// The initial checkmark comes from the field text parsed before the menu opened; items
		// whose IDs are not listed keep the Action default.
		boolean isExcludedAction = textFieldExcludedActions.isExcludedAction(positronAIActionDetails.getId());
		if (isExcludedAction) {
			action.setChecked(true);
		}
		
		return action;
	}

	/**
	 * Create a filter menu action for a specific Positron action.
	 * 
	 * @param positronAIActionDetails The Positron action.
	 * @return the action
	 */
	private Action createFilterMenuAction(AIActionDetails positronAIActionDetails, ExcludedPositronActions excludedActions) {
        Action action = new Action(positronAIActionDetails.getTitle()) {
            @Override
            public void run() {
                // Running the item flips this action's ID in the shared exclusion object: a listed
                // ID is removed, an unlisted one added, and the field then shows the serialized
                // result.
                String actionID = positronAIActionDetails.getId();
                if(excludedActions.isExcludedAction(actionID)) {
                    excludedActions.removeActionID(actionID);
                } else {
                    excludedActions.addActionID(actionID);
                }

                // Set new text.
                ignoredActionIDsField.setText(excludedActions.serializeIDsOfExcludedActions());
            }
        };

        // The action description serves as both its description and its tooltip.
        action.setDescription(positronAIActionDetails.getDescription());
        action.setToolTipText(positronAIActionDetails.getDescription());
        return action;
    }

	/**
	 * Add the additional functions section.
	 * 
	 * @param parent Parent component.
	 */
	private void addAdditionalFunctionsSection(Composite parent) {
		// The functions panel.
		Composite functionsComposite = SWTUtils.createGridComposite(parent, 1, 0, 0);
		// The functions section uses a single column; nested rows get their own grids below.
		functionsComposite.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		
		Composite section = SWTUtils.createBoldSection(functionsComposite, TRANSLATOR.getTranslation("XPath_Functions"));
		
		GridData data = new GridData(SWT.FILL, SWT.NONE, true, false);
		data.verticalIndent = 8;
		section.setLayoutData(data);
		
		// The selection listener added at the end of this method ties the cache and notify
		// controls to this checkbox.
		enableXPathFunctionsCheckBox = SWTUtils.createCheckBox(functionsComposite, TRANSLATOR.getTranslation("Enable_XPath_functions"));
		data = new GridData(SWT.FILL, SWT.NONE, true, false);
		data.verticalIndent = 8;
		enableXPathFunctionsCheckBox.setLayoutData(data);
		
		cacheFunctionsReponseCheckBox = SWTUtils.createCheckBox(functionsComposite, TRANSLATOR.getTranslation("Cache_responses_and_reuse_them"));
		data = new GridData(SWT.FILL, SWT.NONE, true, false);
		// An indent of 15 pixels nests the cache checkbox under the XPath functions box; the size
		// panel below goes one step deeper with 30.
		data.horizontalIndent = 15;
		cacheFunctionsReponseCheckBox.setLayoutData(data);
		
		Composite cacheResponsePanel = SWTUtils.createGridComposite(functionsComposite, 3, 0, 0);
		data = new GridData(SWT.FILL, SWT.NONE, true, false);
		data.horizontalIndent = 30;
		cacheResponsePanel.setLayoutData(data);
		
		this.cacheSizeLabel = SWTUtils.createLabel(cacheResponsePanel, TRANSLATOR.getTranslation("Cache_size") + ":");
		
		// The value starts at 500; parsing the same literal yields 500 again, and the empty catch
		// keeps the preset value if parsing throws.
		int value = 500;
		try {
      value = NumberParserUtil.parseInt("500");
    } catch (ro.sync.basic.util.NumberFormatException e1) {
      //Not important
    }
		cacheSizeSpinner = new Spinner(cacheResponsePanel, SWT.BORDER);
    // Arguments are selection, minimum 0, maximum 100000, no decimal digits, an arrow step of 100
    // and a page step of 10000.
    cacheSizeSpinner.setValues(value, 0, 100000, 0, 100, 10000);
    cacheSizeSpinner.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
    cacheSizeSpinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		
		Button clearCacheButton = SWTUtils.createPushButton(cacheResponsePanel, TRANSLATOR.getTranslation("Clear_cache"));
		clearCacheButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Clearing takes effect at once, without Apply: the stored object under the cache
				// key is replaced by a new empty instance and the executor's in-memory cache is
				// cleared, so neither copy keeps earlier responses.
				WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
				// Empty the persistent cache.
				optionsStorage.setPersistentObjectOption("oxygen.positron.plugin.functions.cache.encrypted", new FunctionsPromptToResponsePO());
				// Empty the current cache.
				SaxonAIFunctionExecutor.getFunctionsCache().clearCache();
			}
		});
		
		// A two-column panel keeps the notify checkbox and its spinner on one row, indented like
		// the cache checkbox.
		Composite notifyPanel = SWTUtils.createGridComposite(functionsComposite, 2, 0, 0);
		data = new GridData(SWT.FILL, SWT.NONE, true, false);
		data.horizontalIndent = 15;
		notifyPanel.setLayoutData(data);
		
		notifyAboutRequestsNumberCheckBox = SWTUtils.createCheckBox(notifyPanel, TRANSLATOR.getTranslation("Notify_when_requests_exceed"));
		// The same preset-then-parse pattern gives the request count spinner an initial value of
		// 100.
		value = 100;
    try {
      value = NumberParserUtil.parseInt("100");
    } catch (ro.sync.basic.util.NumberFormatException e1) {
      //Not important
    }
		requestsNumberToNotifySpinner = new Spinner(notifyPanel, SWT.BORDER);
		// Same range and steps as the cache size spinner: 0 to 100000, step 100, page step 10000.
		requestsNumberToNotifySpinner.setValues(value, 0, 100000, 0, 100, 10000);
		requestsNumberToNotifySpinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		requestsNumberToNotifySpinner.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		notifyAboutRequestsNumberCheckBox.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // The request count spinner is editable only while the notify box is checked; this
        // listener fires on user clicks, not on setSelection.
        requestsNumberToNotifySpinner.setEnabled(notifyAboutRequestsNumberCheckBox.getSelection());
      }
    });
		
		// Add listeners.
		String warningMessage = "\n" + TRANSLATOR.getTranslation("XPath_functions_enabling_warning");
		// The warning, prefixed with a newline, is shown every time the box becomes checked and
		// never when it is unchecked; the five dependent controls then take the box's new state
		// directly.
		enableXPathFunctionsCheckBox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (enableXPathFunctionsCheckBox.getSelection()) {
					PluginWorkspaceProvider.getPluginWorkspace().showWarningMessage(warningMessage);
				}
				cacheFunctionsReponseCheckBox.setEnabled(enableXPathFunctionsCheckBox.getSelection());
				cacheSizeSpinner.setEnabled(enableXPathFunctionsCheckBox.getSelection());
				cacheSizeLabel.setEnabled(enableXPathFunctionsCheckBox.getSelection());
				notifyAboutRequestsNumberCheckBox.setEnabled(enableXPathFunctionsCheckBox.getSelection());
				requestsNumberToNotifySpinner.setEnabled(enableXPathFunctionsCheckBox.getSelection());
			}
		});
	}

	/**
	 * Loads page state from the Workspace State.
	 * 
	 * @param pluginWorkspace  The Workspace.
	 */
	private void loadPageState(PluginWorkspace pluginWorkspace) {
		// Without an options storage the widgets keep their creation values, 500 and 100 in the
		// spinners and empty text fields, and the checkboxes keep their initial state.
		WSOptionsStorage optionsStorage = pluginWorkspace.getOptionsStorage();
		if (optionsStorage != null) {
			// Each default given here matches a value in performDefaults, so a page with nothing
			// stored looks the same as one reset to defaults; example: with no stored folder the
			// field shows ${pd}/positron-ai-actions.
			contextInfoInputField.setText(optionsStorage.getOption("oxygen.positron.plugin.context.info", ""));
			customActionsFolderField.setText(optionsStorage.getOption("oxygen.positron.plugin.actions.folder", "${pd}/positron-ai-actions"));
			// Boolean.parseBoolean yields true only for "true" in any case, so any other stored
			// text turns the checkbox off, while a missing value falls back to the "true" default.
			loadDefaultActionsCheckBox.setSelection(Boolean.parseBoolean(optionsStorage.getOption("oxygen.positron.plugin.load.default.actions", String.valueOf(Boolean.TRUE))));
			embeddedWidgetCheckbox.setSelection(Boolean.parseBoolean(optionsStorage.getOption("oxygen.positron.plugin.enable.embedded.widget", String.valueOf(Boolean.TRUE))));
			ignoredActionIDsField.setText(optionsStorage.getOption("oxygen.positron.plugin.ignore.actions", ""));
			enablePositronFeaturesCheckBox.setSelection(Boolean.parseBoolean(optionsStorage.getOption("oxygen.positron.plugin.enable.positron", String.valueOf(Boolean.TRUE))));

			// The flag is kept in a local because it also decides the enabled state of the
			// dependent controls further down.
			boolean enableFunctions = Boolean.parseBoolean(optionsStorage.getOption("oxygen.positron.plugin.enable.xpath.functions", String.valueOf(Boolean.TRUE)));
			enableXPathFunctionsCheckBox.setSelection(enableFunctions);
			cacheFunctionsReponseCheckBox.setSelection(Boolean.parseBoolean(optionsStorage.getOption("oxygen.positron.plugin.cache.functions.response", String.valueOf(Boolean.TRUE))));
			try {
				// Both parses share one try, so if the stored cache size is not a number the
				// request count is skipped too and both spinners keep their initial values; SWT
				// Spinner adjusts values outside 0 to 100000 into that range.
				cacheSizeSpinner.setSelection(NumberParserUtil.parseInt(optionsStorage.getOption("oxygen.positron.plugin.functions.cache.size", "500")));
				requestsNumberToNotifySpinner.setSelection(NumberParserUtil.parseInt(optionsStorage.getOption("oxygen.positron.plugin.requests.number.to.notify", "100")));
			} catch (ro.sync.basic.util.NumberFormatException e) {
				// Not important
			}
			
			notifyAboutRequestsNumberCheckBox.setSelection(Boolean.parseBoolean(optionsStorage.getOption("oxygen.positron.plugin.notify.about.requests.number", String.valueOf(Boolean.TRUE))));
			// setSelection does not fire selection listeners, so the dependent controls are
			// enabled here by hand to match the stored XPath functions flag, and the notify flag for
			// the spinner.
			cacheFunctionsReponseCheckBox.setEnabled(enableFunctions);
			cacheSizeSpinner.setEnabled(enableFunctions);
			cacheSizeLabel.setEnabled(enableFunctions);
			notifyAboutRequestsNumberCheckBox.setEnabled(enableFunctions);
			// Example: functions on and notify off leave the notify checkbox enabled but its
			// spinner disabled.
			requestsNumberToNotifySpinner.setEnabled(enableFunctions && notifyAboutRequestsNumberCheckBox.getSelection());
		}
	}
	
	@Override
	public void dispose() {
		// Both images were created for this page instance when it was constructed, so they are
		// disposed here before the superclass disposes the page.
		browseImage.dispose();
		showMenuImage.dispose();
		super.dispose();
	}
	
	/**
	 * @return <true> if modifications can be applied.
	 * 
	 * @see PreferencePage#performOk()
	 */
	@Override
	public boolean performOk() {
		// Returns true after applying, so no validation stops the dialog from closing.
		performApply();
		return true;
	}
	
	/**
	 * Nothing to do.
	 *
	 * @return <true> if cancel operation is pressed.
	 * 
	 * @see PreferencePage#performCancel()
	 */
	@Override
	public boolean performCancel() {
		// Returning true lets the dialog close; values already written by an earlier Apply, or by
		// the clear cache button, stay stored.
		return true;
	}
	
	@Override
	protected void performApply() {
		// Persist the state of the page.
		PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
		WSOptionsStorage optionsStorage = pluginWorkspace.getOptionsStorage();
		// Nothing is written when storage is missing; each key here must match the one read in
		// loadPageState, or the saved value would never be shown again.
		if (optionsStorage != null) {
		  optionsStorage.setOption("oxygen.positron.plugin.context.info", contextInfoInputField.getText());
			optionsStorage.setOption("oxygen.positron.plugin.actions.folder", customActionsFolderField.getText());
			optionsStorage.setOption("oxygen.positron.plugin.load.default.actions", String.valueOf(loadDefaultActionsCheckBox.getSelection()));
			optionsStorage.setOption("oxygen.positron.plugin.ignore.actions", String.valueOf(ignoredActionIDsField.getText()));
			optionsStorage.setOption("oxygen.positron.plugin.enable.xpath.functions", String.valueOf(enableXPathFunctionsCheckBox.getSelection()));
			optionsStorage.setOption("oxygen.positron.plugin.cache.functions.response", String.valueOf(cacheFunctionsReponseCheckBox.getSelection()));
			// Spinner selections are saved as decimal strings, for example 500 as "500", which
			// NumberParserUtil.parseInt reads back when the page loads.
			optionsStorage.setOption("oxygen.positron.plugin.functions.cache.size", String.valueOf(cacheSizeSpinner.getSelection()));
			optionsStorage.setOption("oxygen.positron.plugin.notify.about.requests.number", String.valueOf(notifyAboutRequestsNumberCheckBox.getSelection()));
			optionsStorage.setOption("oxygen.positron.plugin.requests.number.to.notify", String.valueOf(requestsNumberToNotifySpinner.getSelection()));
			// Set the max cache size.
			FunctionsPromptToResponsePO.setMaxCacheSize(cacheSizeSpinner.getSelection());
			
			optionsStorage.setOption("oxygen.positron.plugin.enable.positron", String.valueOf(enablePositronFeaturesCheckBox.getSelection()));
			optionsStorage.setOption("oxygen.positron.plugin.enable.embedded.widget", String.valueOf(embeddedWidgetCheckbox.getSelection()));
		}
	}
	
	@Override
	protected void performDefaults() {
		// Only the widgets are reset; storage changes when Apply or OK runs performApply.
		contextInfoInputField.setText("");
		customActionsFolderField.setText("${pd}/positron-ai-actions");
		loadDefaultActionsCheckBox.setSelection(true);
		ignoredActionIDsField.setText("");
		embeddedWidgetCheckbox.setSelection(true);
		enablePositronFeaturesCheckBox.setSelection(true);
		enableXPathFunctionsCheckBox.setSelection(true);
		cacheFunctionsReponseCheckBox.setSelection(true);
		try {
      cacheSizeSpinner.setSelection(NumberParserUtil.parseInt("500"));
      requestsNumberToNotifySpinner.setSelection(NumberParserUtil.parseInt("100"));
    } catch (ro.sync.basic.util.NumberFormatException e) {
      //Not important
    }
		notifyAboutRequestsNumberCheckBox.setSelection(true);
		// The defaults check both the XPath functions box and the notify box, and setSelection
		// fires no listener, so every dependent control is enabled by hand here.
		cacheFunctionsReponseCheckBox.setEnabled(true);
		cacheSizeSpinner.setEnabled(true);
		cacheSizeLabel.setEnabled(true);
		notifyAboutRequestsNumberCheckBox.setEnabled(true);
		requestsNumberToNotifySpinner.setEnabled(true);
		super.performDefaults();
	}
}
