/*
 * Builds a preference page where the user picks one AI connector and edits the parameters of every
 * known connector. createContents first builds the connector combo and its option listener, then
 * queues selection of the stored connector, and finally builds one parameter panel per connector
 * inside a StackLayout. Choosing a connector brings its panel to the top. Each parameter widget
 * registers a value Supplier in paramsInputsMap, keyed by its option identifier, plus its default
 * value in componentsParamsDefaultValuesMap. performApply writes the supplied values to the
 * options storage, and performDefaults pushes the defaults back into the widgets. Option listeners
 * keep model combos in step with stored model changes, and dispose removes them.
 */
package com.valtevik.positron.eclipse.preferences;

import com.valtevik.positron.api.connector.AIConnector;
import com.valtevik.positron.api.connector.dto.ModelDescriptor;
import com.valtevik.positron.api.connector.param.CheckBoxConnectorParam;
import com.valtevik.positron.api.connector.param.ComboConnectorParam;
import com.valtevik.positron.api.connector.param.ConnectorParamBase;
import com.valtevik.positron.api.connector.param.ConnectorParamType;
import com.valtevik.positron.api.connector.param.KeyValueTableConnectorParam;
import com.valtevik.positron.api.connector.param.ModelsComboConnectorParam;
import com.valtevik.positron.api.connector.param.PasswordTextFieldConnectorParam;
import com.valtevik.positron.api.connector.param.TextFieldConnectorParam;
import com.valtevik.positron.connector.AIConnectorsManager;
import com.valtevik.positron.core.engines.EnginesManagerProvider;
import com.valtevik.positron.core.engines.IEnginesManager;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.util.PositronOptionsUtil;
import com.valtevik.positron.eclipse.completion.DirectConnectionHelper;
import com.valtevik.positron.eclipse.utils.ComboWithViewer;
import com.valtevik.positron.eclipse.utils.IconsLoader;
import com.valtevik.positron.eclipse.utils.SWTTextFieldWithPlaceholder;
import com.valtevik.positron.eclipse.utils.SWTUtils;
import com.valtevik.positron.eclipse.utils.StringLabelProvider;
import com.valtevik.positron.plugin.util.SecurityHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionChangedEvent;
import ro.sync.exml.workspace.api.options.WSOptionListener;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;

/**
 * General preferences page for the connection to an AI service.
 */
public class AIServicePreferencePage extends PreferencePage implements IWorkbenchPreferencePage  {
	/**
	 * Translator.
	 */
	private static final Translator TRANSLATOR = Translator.getInstance();
	
	/**
	 * The main echo character.
	 */
	private static final char ZERO_CHAR= 0;
	
	/**
	 * Show mask button.
	 */
	private Image showImage = IconsLoader.loadIcon("/images/ShowSecretContent16.png").createImage();

	/**
	 * Hide mask button.
	 */
	private Image hideImage = IconsLoader.loadIcon("/images/HideSecretContent16.png").createImage();
	
	/**
	 * Extra info button.
	 */
	private Image extraInfoImage = IconsLoader.loadIcon("/images/InlineHelp16.png").createImage();
	
	/**
	 * Connectors combo.
	 */
	private ComboViewer connectorsCombo;

	/**
	 * Direct connection panel.
	 */
	private Composite connectionStackPanel;
	
	/**
	 * The layout for the connection panel.
	 */
	private StackLayout connectionStackLayout;

	
	/**
	 * A map of all configuration panels by the connector id.
	 */
	private Map<String, Composite> connector2Composite = new HashMap<>();
	
	/**
	 * The top level panel.
	 */
	private Composite optionPanel;
	
	/**
	 * List of direct connection options listeners that needs to be added/removed
	 * depending on the selected connector.
	 */
	private List<WSOptionListener> directConnectionEngineListeners = new ArrayList<>();
	
	/**
	 * Listener for the selected direct connector option.
	 */
	private WSOptionListener connectorOptionListener;
	
	/**
	 * The model(s) param. (we use a combo) may differ from one connector to another, and we want 
	 * to be able to update them when the model option is changed.
	 */
	private Map<String, Control> connectorsAIModelParams = new HashMap<>();
    
	/**
	 * Nothing to do on initialization.
	 */
	@Override
	public void init(IWorkbench workbench) {
		// Nothing to do on initialization.
	}

	@Override
	protected Control createContents(Composite parent) {
		// One-column top panel. The connector row goes in first, and the stacked parameter panels
		// go below it.
		optionPanel = SWTUtils.createGridComposite(parent, 1, 0, 0);
		// Must be set before any model option listener fires, because those listeners read the
		// current engine from this manager.
		this.enginesManager = EnginesManagerProvider.getInstance().getEnginesManager();
		// Runs while the combo still has no selection. The listener setup at the end of this call
		// therefore registers no model listeners yet.
		initializeDirectConnectionElements(optionPanel);
		// The selection is applied asynchronously, so it runs after the next line has filled
		// connector2Composite. The selection-changed listener then finds the panel to show.
		loadPageState(PluginWorkspaceProvider.getPluginWorkspace());
		// Clears and rebuilds all per-connector widgets and their supplier and default maps.
		addDirectConnectionElements(optionPanel);
		return optionPanel;
	}
	
	/**
	 * Load the state of the page, from the user options
	 * @param pluginWorkspace - the current plugin workspace.
	 */
	private void loadPageState(PluginWorkspace pluginWorkspace) {
		// Without an options storage nothing is selected, and the stack shows no panel.
		WSOptionsStorage optionsStorage = pluginWorkspace.getOptionsStorage();
		if(optionsStorage == null) {
			return;
		}
		// The stored connector id is read from "oxygen.positron.plugin.direct.connector", with
		// "open-ai-connector" as the fallback when the option is absent. It is matched against the
		// ids of the registered connectors.
		List<AIConnector> connectors = AIConnectorsManager.getInstance().getConnectors();
		// Find the stored connector
		Optional<AIConnector> engineOpt = 
				connectors
				.stream()
				.filter(
						con -> Objects.equals(con.getConnectorId(), optionsStorage.getOption("oxygen.positron.plugin.direct.connector", "open-ai-connector"))
						)
				.findAny();
		
		// Deferred to the UI thread's queue, so the selection lands after createContents has built
		// the stacked panels.
		Display.getDefault().asyncExec(() -> {
			if(engineOpt.isPresent()) {
				this.connectorsCombo.setSelection(new StructuredSelection(engineOpt.get()));
			} else {
				// A stored id that no longer matches any connector falls back to the first
				// connector in the list.
				this.connectorsCombo.setSelection(new StructuredSelection(connectors.get(0)));
			}
		});
	}

	/**
	 * A map containing the components used to input config param
	 * value with their default values.
	 */
	private Map<Control, Object> componentsParamsDefaultValuesMap = new HashMap<>();
	
	/**
	 * Creates the parameters UI.
	 * 
	 * @param parent Parent panel.
	 */
	private void addDirectConnectionElements(Composite parent) {
		// The three maps are cleared so that a rebuild does not keep entries that point at old
		// widgets.
		connectorParamsComponents.clear();
		componentsParamsDefaultValuesMap.clear();
		paramsInputsMap.clear();
		this.connectionStackPanel = new Composite(parent, SWT.NONE);
		GridData data = new GridData(GridData.FILL_BOTH);
		// Lets the stack panel take the remaining vertical space below the connector row.
		data.verticalSpan = 10;
		this.connectionStackPanel.setLayoutData(data);
		
		// Only one connector panel is visible at a time. Each panel is a child of this stack, and
		// topControl picks which one shows.
		this.connectionStackLayout = new StackLayout();
		this.connectionStackPanel.setLayout(connectionStackLayout);
		// A panel is built for every connector, not only the selected one, so switching connectors
		// needs no rebuild. Apply also reads values from all panels.
		AIConnectorsManager.getInstance().getConnectors().forEach(
				connector -> loadUIConnectorParameters(connectionStackPanel, connector)
				);
		// Make all invisible except for the selected engine.
		showComponentsOnlyForSelectedConnector();
	}
	
	/**
	 * A map containing the components used to input config param
	 * value by the connectorId.
	 */
	private Map<String, List<Control>> connectorParamsComponents = new HashMap<>();

	/**
	 * Build dynamically, the UI connector parameters components.
	 * 
	 * @param parent - the parent composite
	 * @param connector - the connector model.
	 */
	private void loadUIConnectorParameters(Composite parent, AIConnector connector) {
		// The control list must exist before any add* method runs, because each one appends to the
		// list for this connector id.
		connectorParamsComponents.put(connector.getConnectorId(), new ArrayList<Control>());
		// Two-column grid: labels go in the first column and inputs in the second. Controls
		// without a label span both columns.
		Composite paramsComposite = SWTUtils.createGridComposite(parent, 2, 0, 0);
		connector2Composite.put(connector.getConnectorId(), paramsComposite);
		connector
		.getParametersList()
		.forEach(param -> addUIComponentsForConnectorParam(paramsComposite, connector, param));
		// When any parameter is a password field, a footnote starting with "* " is added. It
		// matches the "*:" suffix that addParamLabelIfNeeded puts on password labels.
		if(connector.getParametersList().stream().anyMatch(param -> param.getType() == ConnectorParamType.PASSWORD_TEXT_FIELD)) {
			Label apiKeyLabel = SWTUtils.createWrapLabel(paramsComposite,  "* " + TRANSLATOR.getTranslation("Password_Param_Store_Info"));
			connectorParamsComponents.get(connector.getConnectorId()).add(apiKeyLabel);
		}
	}

	/**
	 * Adds the labels and the controls for a specified connector parameter.
	 * 
	 * @param parent     Parent panel.
	 * 
	 * @param connector - the connector model.
	 * @param param    Parameter to create UI for.
	 */
	private void addUIComponentsForConnectorParam(Composite parent, AIConnector connector, ConnectorParamBase param) {
		// Dispatches on the declared type and casts to the matching parameter class. A type with
		// no case gets no widget and no supplier.
		switch(param.getType()) {
		case CHECK_BOX:
			addCheckBoxParam(parent, connector, (CheckBoxConnectorParam)param);
			break;
		case COMBO_BOX:
			addComboBoxParam(parent, connector, (ComboConnectorParam)param);
			break;
		case MODEL_COMBO_BOX:
			addModelsComboBoxParam(parent, connector, (ModelsComboConnectorParam)param);
			break;
		case TEXT_FIELD:
			addTextFieldParam(parent, connector, (TextFieldConnectorParam)param);
			break;
		case PASSWORD_TEXT_FIELD:
			addPasswordTextFieldParam(parent, connector, (PasswordTextFieldConnectorParam)param);
			break;
		case KEY_VALUE_TABLE:
			addKeyValueTableParam(parent, connector, (KeyValueTableConnectorParam)param);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Add the parameter label if exists.
	 * @param parent - parent composite
	 * @param connector - the connector model
	 * @param param - the param name.
	 * @return true if the param has a label.
	 */
	private boolean addParamLabelIfNeeded(Composite parent, AIConnector connector, ConnectorParamBase param) {
		// A null label means no label cell is created. Callers then make their input span both
		// grid columns.
		boolean hasLabel = (param.getLabel() != null);
		if(hasLabel) {
			// Password labels get an asterisk before the colon, tying them to the storage
			// footnote. For example, "API key:" becomes "API key*:".
			Label paramLabel = SWTUtils.createLabel(
					parent, 
					param.getType() == ConnectorParamType.PASSWORD_TEXT_FIELD ? param.getLabel().replace(":", "*:")
					: param.getLabel()
					);
			connectorParamsComponents.get(connector.getConnectorId()).add(paramLabel);
		}
		return hasLabel;
	}

	/**
	 * Add a password text field param.
	 * 
	 * @param parent - the parent composite
	 * @param connector - the connector model
	 * @param param - the parameter model.
	 */
	private void addPasswordTextFieldParam(Composite parent, AIConnector connector, PasswordTextFieldConnectorParam param) {
		// Called first so the label takes the first grid column before the input row is created.
		boolean hasLabel = addParamLabelIfNeeded(parent, connector, param);
		boolean hasExtraInfo = (param.getExtraInfo() != null);
		// The inner row holds the field and the show/hide button, plus a third cell for the
		// extra-info button when extra info exists.
		final int gridWidth = hasExtraInfo ? 3 : 2;
		Composite newParent = SWTUtils.createGridComposite(parent, gridWidth, 0, 0);
		GridData data = new GridData(GridData.VERTICAL_ALIGN_CENTER | GridData.FILL_HORIZONTAL);
		if (!hasLabel) {
			// With no label, the inner row takes both columns of the parameter grid.
			data.horizontalSpan = 2;
		}
		newParent.setLayoutData(data);
		// The second argument asks for a masked text field. The button starts with the "show" icon
		// to match that masked state.
		final Text passwordField = SWTUtils.createGridTextField(newParent, true);
		passwordField.setEditable(param.isEditable());
		// An empty tooltip is mapped to null, so no empty tooltip box pops up. The same mapping is
		// used for the other parameter widgets.
		passwordField.setToolTipText(("".equals(param.getTooltip()) ? null: param.getTooltip()));
		
	    // Shows the currently stored value. The call with true, on the line below, supplies the
	    // value that Restore Defaults puts back.
	    passwordField.setText(String.valueOf(DirectConnectionHelper.getOptionValueForParam(connector, param, false)));
	    passwordField.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER | GridData.FILL_HORIZONTAL));
	    
	    componentsParamsDefaultValuesMap.put(passwordField, DirectConnectionHelper.getOptionValueForParam(connector, param, true));
	    final Button showHideButton = SWTUtils.createPushButtonFlat(newParent, showImage);
	    showHideButton.addSelectionListener(new SelectionAdapter() {
    		@Override
    		public void widgetSelected(SelectionEvent e) {
    			// In SWT an echo char of 0 shows the text in plain form. Each click flips between
    			// plain and masked and swaps the icon to match.
    			if(passwordField.getEchoChar() == ZERO_CHAR) {
    				passwordField.setEchoChar('•');
    				showHideButton.setImage(showImage);
    			} else {
    				passwordField.setEchoChar(ZERO_CHAR);
    				showHideButton.setImage(hideImage);
    			}
    		}
    	});
	    
	    if(param.getExtraInfo() != null) {
	    	Button extraInfoButton = SWTUtils.createPushButtonFlat(newParent, extraInfoImage);
	    	extraInfoButton.setToolTipText(param.getExtraInfo());
	    	extraInfoButton.addSelectionListener(new SelectionAdapter() {
	    		@Override
	    		public void widgetSelected(SelectionEvent e) {
	    			// Shows the full extra-info text in a dialog; the button's tooltip shows the
	    			// same text on hover.
	    			PluginWorkspaceProvider.getPluginWorkspace().showInformationMessage(param.getExtraInfo());
	    		}
	    	});
	    }
	    // Only the inner row is registered. The field itself is reset through the defaults map as
	    // a Text.
	    connectorParamsComponents.get(connector.getConnectorId()).add(newParent);
	    
	    // Add info label for the param if exists.
	    if(param.getInfo() != null) {
	    	// The info text gets its own full-width row below the field, spanning both columns.
	    	Label infoParam = SWTUtils.createWrapLabel(parent, param.getInfo());
	    	data = new GridData(GridData.VERTICAL_ALIGN_CENTER | GridData.FILL_HORIZONTAL);
			data.horizontalSpan = 2;
	    	infoParam.setLayoutData(data);
	    	connectorParamsComponents.get(connector.getConnectorId()).add(infoParam);
	    }
	    // The field text is encrypted when the supplier is read at apply time, so the stored
	    // option holds the encrypted form.
	    this.paramsInputsMap.put(
	    		DirectConnectionHelper.computeOptionIdentifier(connector, param),
	    		() -> SecurityHelper.getInstance().encryptText(passwordField.getText())
	    		);
	}

	/**
	 * Add a text field param.
	 * 
	 * @param parent - the parent composite.
	 * @param connector - the connector model.
	 * @param param - the param model.
	 */
	private void addTextFieldParam(
			Composite parent, 
			AIConnector connector, 
			TextFieldConnectorParam param
	) {
	    // Text field rows follow the same layout rule: the input sits beside its label, or spans
	    // two columns when there is no label.
	    boolean hasLabel = addParamLabelIfNeeded(parent, connector, param);
		// The placeholder text from the parameter is passed to the field so it can show it while
		// the field is empty.
		final Text textField = new SWTTextFieldWithPlaceholder(parent, SWT.BORDER|SWT.SINGLE, param.getPlaceholderText());
		textField.setToolTipText(("".equals(param.getTooltip()) ? null: param.getTooltip()));
	    // The stored value is cast to String, so this parameter type expects a string option
	    // value.
	    textField.setText((String) DirectConnectionHelper.getOptionValueForParam(connector, param, false));
	    textField.setEditable(param.isEditable());
	    GridData data = new GridData(SWT.FILL, SWT.NONE, true, false);
		if (!hasLabel) {
			data.horizontalSpan = 2;
		}
	    textField.setLayoutData(data);
	    connectorParamsComponents.get(connector.getConnectorId()).add(textField);
	    componentsParamsDefaultValuesMap.put(textField, DirectConnectionHelper.getOptionValueForParam(connector, param, true));
	    // The supplier reads the live text at apply time, so edits made after this point are what
	    // gets saved.
	    this.paramsInputsMap.put(
	    		DirectConnectionHelper.computeOptionIdentifier(connector, param),
	    		textField::getText
	    		);
	}

	
	/**
	 * A map of all components params input (their values are read and stored)
	 */
	private final Map<String, Supplier<Object>> paramsInputsMap = new HashMap<String, Supplier<Object>> ();
	
	/**
	 * The current engine manager.
	 */
	private IEnginesManager enginesManager;
	
	/**
	 * Add a check box param.
	 * 
	 * @param parent    Parent panel.
	 * 
	 * @param connector - the connector model.
	 * @param param    Check-box param.
	 */
	private void addCheckBoxParam(Composite parent, AIConnector connector, CheckBoxConnectorParam param) {
		// A check box carries its own label text, so no separate label cell is created and the box
		// spans both columns.
		Button checkBox = SWTUtils.createCheckBox(parent, param.getLabel());
		checkBox.setToolTipText(("".equals(param.getTooltip()) ? null: param.getTooltip()));
		// The stored value is unboxed to boolean.
		checkBox.setSelection((boolean) DirectConnectionHelper.getOptionValueForParam(connector, param, false));
		GridData data = new GridData(SWT.FILL, SWT.NONE, true, false);
		data.horizontalSpan = 2;
		checkBox.setLayoutData(data);
		componentsParamsDefaultValuesMap.put(checkBox, DirectConnectionHelper.getOptionValueForParam(connector, param, true));
		connectorParamsComponents.get(connector.getConnectorId()).add(checkBox);
	    // Saved as the Boolean selection, which is turned into a string by PositronOptionsUtil at
	    // apply time.
	    this.paramsInputsMap.put(
	    		DirectConnectionHelper.computeOptionIdentifier(connector, param),
	    		checkBox::getSelection
	    		);
	}
	
	/**
	 * Add a model combo box param.
	 * 
	 * @param parent - the parent composite.
	 * 
	 * @param connector - the current connector.
	 * @param param - the models combo box param.
	 */
	private void addModelsComboBoxParam(Composite parent, AIConnector connector, ModelsComboConnectorParam param) {
	  // Model combos are built from the models supplied by the parameter at page-build time, not
	  // from a fixed value list.
	  boolean hasLabel = addParamLabelIfNeeded(parent, connector, param);
	   
      String currentValue = String.valueOf(DirectConnectionHelper.getOptionValueForParam(connector, param, false));
      // The stored marker "<Default>" is replaced by the parameter's default model id, so a
      // concrete model is selected.
      if("<Default>".equals(currentValue)) {
    	  currentValue = param.getDefaultValue();
      }
      final ComboWithViewer comboBox = new ComboWithViewer(parent, SWT.DROP_DOWN);
      GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER);
      if (!hasLabel) {
  		  data.horizontalSpan = 2;
  		}
      comboBox.setLayoutData(data);
      
      boolean isValidValue = currentValue != null && !currentValue.isBlank() ;
      List<String> paramValues = new ArrayList<>();
      // The model supplier is called once here. The same list is reused by the label provider
      // below.
      List<ModelDescriptor> models = param.getModelSupplier().get();
      models.forEach(model -> paramValues.add(model.getId()));
      // A stored model that is not among the supplied ones is appended so it stays selectable. For
      // example, models [a, b] with stored "c" give [a, b, c].
      if(isValidValue && !paramValues.contains(currentValue)) {
        	  // Add the stored model, which is not among the available ones.
          	paramValues.add(currentValue);
      }

      comboBox.getComboViewer().setContentProvider(new ArrayContentProvider());
      comboBox.getComboViewer().setInput(paramValues);
      if(param.getTooltip() != null && ! param.getTooltip().isEmpty()) {
    	  comboBox.setToolTipText(param.getTooltip());
      }
      // A stored value selects that entry. Otherwise the first model is selected, and an empty
      // list leaves the combo blank.
      if(isValidValue) {
    	  comboBox.getComboViewer().setSelection(new StructuredSelection(currentValue));
      } else if(!paramValues.isEmpty()) {
    	  comboBox.select(0);
      }
      // Shows each model's UI label instead of its id. Ids with no matching model, such as an
      // appended stored id, are shown as the raw id.
      comboBox.getComboViewer().setLabelProvider(new StringLabelProvider() {
    	  @Override
    	  public String getText(Object element) {
    		  // A one-slot array lets the lambda below replace the text, since a local String
    		  // could not be reassigned inside it.
    		  final String[] text = new String[] {super.getText(element)};
    		  models
    		  .stream()
    		  .filter(model -> Objects.equals(text[0], model.getId()))
    		  .findFirst()
    		  .ifPresent(model -> text[0] = model.getUiLabel());
    		  return text[0];
    	  }
      });
      componentsParamsDefaultValuesMap.put(comboBox, DirectConnectionHelper.getOptionValueForParam(connector, param, true));
      connectorParamsComponents.get(connector.getConnectorId()).add(comboBox);
      // One entry per connector, so a later model parameter of the same connector replaces an
      // earlier one here. The option listeners update this control.
      connectorsAIModelParams.put(connector.getConnectorId(), comboBox);
	    this.paramsInputsMap.put(
	    		DirectConnectionHelper.computeOptionIdentifier(connector, param),
	    		() -> {
	    			// With no list selection, the text typed into the editable drop-down is used.
	    			// Otherwise the selected id is used.
	    			return comboBox.getComboViewer().getStructuredSelection().isEmpty() ? comboBox.getText():
	    				String.valueOf(comboBox.getComboViewer().getStructuredSelection().getFirstElement());

	    		});
	}


	/**
	 * Add a combo box param.
	 * 
	 * @param parent - the parent composite.
	 * 
	 * @param connector - the connector model.
	 * @param param - the combo box param.
	 */
	private void addComboBoxParam(Composite parent, AIConnector connector, ComboConnectorParam param) {
      // Same layout rule as the other labelled inputs.
      boolean hasLabel = addParamLabelIfNeeded(parent, connector, param);
	   
      // The stored value is turned into a string with String.valueOf and matched against the
      // parameter's fixed value list.
      String currentValue = String.valueOf(DirectConnectionHelper.getOptionValueForParam(connector, param, false));
      // A non-editable parameter gets a read-only combo, so only the listed values can be picked.
      final ComboWithViewer comboBox = new ComboWithViewer(parent, SWT.DROP_DOWN | (param.isEditable() ? 0: SWT.READ_ONLY));
      GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER);
      if (!hasLabel) {
  		  data.horizontalSpan = 2;
  		}
      comboBox.setLayoutData(data);
      
      boolean isValidValue = currentValue != null && !currentValue.isBlank() ;
      // A copy of the value list, so appending a stored value does not change the parameter's own
      // list.
      List<String> paramValues = new ArrayList<>(param.getValues());
      if(isValidValue && !paramValues.contains(currentValue)) {
          paramValues.add(currentValue);
      }

      comboBox.getComboViewer().setContentProvider(new ArrayContentProvider());
      comboBox.getComboViewer().setInput(paramValues);
      comboBox.setToolTipText(("".equals(param.getTooltip()) ? null: param.getTooltip()));
      // A stored value is selected. Otherwise the first entry is selected.
      if(isValidValue){
    	  comboBox.getComboViewer().setSelection(new StructuredSelection(currentValue));
      } else {
    	  comboBox.select(0);
      }
      componentsParamsDefaultValuesMap.put(comboBox, DirectConnectionHelper.getOptionValueForParam(connector, param, true));
      connectorParamsComponents.get(connector.getConnectorId()).add(comboBox);
	  this.paramsInputsMap.put(
	    		DirectConnectionHelper.computeOptionIdentifier(connector, param),
	    		() -> {
	    			// Same reading rule as the model combo: typed text when nothing is selected,
	    			// else the selected value.
	    			return comboBox.getComboViewer().getStructuredSelection().isEmpty() ? comboBox.getText():
	    				String.valueOf(comboBox.getComboViewer().getStructuredSelection().getFirstElement());
	    		});
	}
	

	/**
	 * Add a key value table component.
	 * 
	 * @param parent - the parent composite.
	 * @param connector - the connector model
	 * @param param - the key value table param.
	 */
	private void addKeyValueTableParam(Composite parent, AIConnector connector, KeyValueTableConnectorParam param) {
	    // Both the label and the table span the full width, each on its own row.
	    GridData data = new GridData(SWT.FILL, SWT.NONE, true, false);
	    data.horizontalSpan  = 2;
	    if(param.getLabel() != null) {
	 	   Label paramLabel = SWTUtils.createLabel(parent, param.getLabel());
	 	   connectorParamsComponents.get(connector.getConnectorId()).add(paramLabel);
	 	   paramLabel.setLayoutData(data);
	 	   // A new GridData is created because SWT layout data cannot be shared between two
	 	   // controls.
	 	   data = new GridData(SWT.FILL, SWT.NONE, true, false);
	 	   data.horizontalSpan  = 2;
	    }
		// The stored value is passed as a raw List of rows to the table panel.
		KeyValueTablePanel keyTablePanel = new KeyValueTablePanel(parent, (List)DirectConnectionHelper.getOptionValueForParam(connector, param, false));
		keyTablePanel.setLayoutData(data);
		connectorParamsComponents.get(connector.getConnectorId()).add(keyTablePanel);
		componentsParamsDefaultValuesMap.put(keyTablePanel, DirectConnectionHelper.getOptionValueForParam(connector, param, true));
	    // At apply time the panel's current items become the option value, converted by
	    // PositronOptionsUtil.
	    this.paramsInputsMap.put(
	    		DirectConnectionHelper.computeOptionIdentifier(connector, param),
	    		keyTablePanel::getItems
	    		);
	}
	
	
	/**
	 * Initialize UI name elements.
	 */
	private void initializeDirectConnectionElements(Composite parent) {
		// A two-column row: the translated "AI_Connector" label and the connector drop-down beside
		// it.
		Composite aiConnComposite = SWTUtils.createGridComposite(parent, 2, 0, 0);
		aiConnComposite.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER | GridData.FILL_HORIZONTAL));
		SWTUtils.createLabel(aiConnComposite, TRANSLATOR.getTranslation("AI_Connector") + ":");
		// A read-only combo, so the user can only pick one of the registered connectors.
		this.connectorsCombo = new ComboViewer(aiConnComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
		this.connectorsCombo.getControl().setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER | GridData.FILL_HORIZONTAL));
		this.connectorsCombo.setLabelProvider(new LabelProvider() {
			@Override
			 public String getText(Object element) {
				 // Non-connector elements render as empty text.
				 String text = "";
				 if(element instanceof AIConnector) {
					 text = ((AIConnector)element).getConnectorName();
				 }
				 return text;
			 }
		});
		this.connectorsCombo.setContentProvider(new ArrayContentProvider());
		List<AIConnector> connectors = AIConnectorsManager.getInstance().getConnectors();
		this.connectorsCombo.setInput(connectors);
		// Every selection change, whether made by the user or in code, brings the chosen
		// connector's panel to the top.
		this.connectorsCombo.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				showComponentsOnlyForSelectedConnector();
			}
		});
		// If the direct connector preference is changed, we need to sync.
		connectorOptionListener = new WSOptionListener("oxygen.positron.plugin.direct.connector") {
					@Override
					public void optionValueChanged(WSOptionChangedEvent event) {
						updateChangeConnectorEngineListeners();
					}
				};
		PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().addOptionListener(
				connectorOptionListener);
		// At this point the combo has no selection yet, so the call only clears the (empty)
		// listener list.
		updateChangeConnectorEngineListeners();
	}

	/**
	 * Make visible only the config components for the selected connector.
	 */
	private void showComponentsOnlyForSelectedConnector() {
		// Loops over all connectors but acts only on the one whose id matches the combo selection.
		// With an empty selection nothing changes.
		AIConnectorsManager.getInstance()
				.getConnectors()
				.forEach(connector -> {
					IStructuredSelection sel = this.connectorsCombo.getStructuredSelection();
					if (sel != null && !sel.isEmpty()) {
						String selectedConnectorId = ((AIConnector) sel.getFirstElement()).getConnectorId();
						boolean isSelectedConnector = connector.getConnectorId().equals(selectedConnectorId);
						if (isSelectedConnector) {
							// The panel comes from connector2Composite, so this only works once
							// addDirectConnectionElements has filled that map.
							Composite c = connector2Composite.get(selectedConnectorId);
							this.connectionStackLayout.topControl = c;
							// Re-layout is needed for the stack to actually display the new
							// topControl.
							this.connectionStackPanel.layout();
						}
					}
				});
	}
	
	/**
	 * Update the direct connection options listeners(if and when needed), depending
	 * on the selected connector.
	 */
	private void updateChangeConnectorEngineListeners() {
		// Old listeners are removed first, so only the current connector's model options are
		// watched.
		WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
		// Remove existing engine listeners.
		directConnectionEngineListeners.forEach(optionsStorage::removeOptionListener);
		directConnectionEngineListeners.clear();

		// getFirstElement returns null on an empty selection, so the instanceof check then skips
		// registration.
		Object selectedConnectorObj = this.connectorsCombo.getStructuredSelection().getFirstElement();
		if (selectedConnectorObj instanceof AIConnector) {
			// Add the mapping to specific model plugin option listener for all ModelComboParam
			// of the selected connector, if exists.
			AIConnector selConnector = (AIConnector) selectedConnectorObj;
			// One listener is added per MODEL_COMBO_BOX parameter of the selected connector, keyed
			// by that parameter's option identifier.
			selConnector.getParametersList().stream().filter(param -> param.getType() == ConnectorParamType.MODEL_COMBO_BOX).forEach(modelParam -> {
				// Catch the model option change to update the UI combo.
				WSOptionListener listener = new WSOptionListener(
						DirectConnectionHelper.computeOptionIdentifier(selConnector, modelParam)) {

					@Override
					public void optionValueChanged(WSOptionChangedEvent event) {
						// The control comes from connectorsAIModelParams by connector id. It is
						// set to the engine manager's current engine id rather than the event's
						// value.
						Control component = AIServicePreferencePage.this.connectorsAIModelParams.get(selConnector.getConnectorId());
						String currentEngine = enginesManager.getCurrentEngineDescriptor().getId();
						if(component instanceof Text) {
							((Text)component).setText(currentEngine);
						} else if(component instanceof ComboWithViewer) {
							((ComboWithViewer)component).getComboViewer().setSelection(new StructuredSelection(currentEngine));
						} 
					}
				};
				optionsStorage.addOptionListener(listener);
				// Kept in the list so the next update or dispose can remove it from the storage.
				directConnectionEngineListeners.add(listener);
			});
		}
	}
	
	/**
	 * The three images were created in field initializers and are SWT resources. They must be
	 * disposed here along with all option listeners.
	 */
	@Override
	public void dispose() {
		this.showImage.dispose();
		this.hideImage.dispose();
		this.extraInfoImage.dispose();
		WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
		if (connectorOptionListener != null) {
			// Guarded because the listener is only created once createContents has run.
			optionsStorage.removeOptionListener(connectorOptionListener);
		}
		directConnectionEngineListeners.forEach(optionsStorage::removeOptionListener);
		directConnectionEngineListeners.clear();
		super.dispose();
	}
	
	/**
	 * Saves through performApply, then returns true so the page accepts the OK.
	 */
	@Override
    public boolean performOk() {
        performApply();
        return true;
    }

    /**
     * Returns true without writing anything, so edits on the page are dropped.
     */
    @Override
    public boolean performCancel() {
        return true;
    }

    /**
     * Writes the selected connector id and then every parameter of every connector, not only those
     * of the selected one.
     */
    @Override
    protected void performApply() {
    	PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
    	WSOptionsStorage optionsStorage = pluginWorkspace.getOptionsStorage();
    	if(optionsStorage != null) {
    		// Remember selected connector.
    		AIConnector selectedConnector = (AIConnector)this.connectorsCombo.getStructuredSelection().getFirstElement();
    		// Records the selected connector's id under the same key that loadPageState reads.
    		optionsStorage.setOption("oxygen.positron.plugin.direct.connector", selectedConnector.getConnectorId());
    		// Save direct connection params
    		AIConnectorsManager.getInstance()
    				.getConnectors()
    				.forEach(connector -> 
    					connector
	    				.getParametersList()
	    				.forEach(
	    						param -> {
	    							// The option identifier here must match the key the add*
	    							// method used in paramsInputsMap. Otherwise no supplier is
	    							// found for it.
	    							String paramOptionId = DirectConnectionHelper.computeOptionIdentifier(connector, param);
	    							Object paramValue = paramsInputsMap.get(paramOptionId).get();
	    							// Each supplier's value is converted to a string before
	    							// storing. Password suppliers have already encrypted their
	    							// text.
	    							optionsStorage.setOption(paramOptionId, PositronOptionsUtil.toStringValue(paramValue));
	    						}
	    					)
    				);
    	}
    }

    /**
     * Only resets the widgets; nothing is stored until Apply or OK.
     */
    @Override
	protected void performDefaults() {
    	List<AIConnector> connectors = AIConnectorsManager.getInstance().getConnectors();
    	// The connector with id "open-ai-connector" is preferred as default; otherwise the first
    	// registered connector is selected.
    	final Optional<AIConnector> defaultConnectorOpt = 
    			connectors.stream().filter(connector -> "open-ai-connector".equals(connector.getConnectorId())).findAny();
    	
    	defaultConnectorOpt.ifPresentOrElse(
    			defaultConnector -> this.connectorsCombo.setSelection(new StructuredSelection(defaultConnector)),
    			() -> this.connectorsCombo.setSelection(new StructuredSelection(connectors.get(0)))
    			);
    	
    	// Each registered widget is restored by its type from the default value recorded when it
    	// was built.
    	this.componentsParamsDefaultValuesMap.keySet().forEach(component -> {
    		if(component instanceof KeyValueTablePanel) {
    			KeyValueTablePanel tableParam = (KeyValueTablePanel)component;
    			tableParam.getModel().setItems(
    					(List)this.componentsParamsDefaultValuesMap.get(component));
    			// After the model items are replaced, the table is given a fresh input object so
    			// its viewer reloads the rows.
    			tableParam.getTable().setInput(new Object());
    			
    		} else if(component instanceof Text){
    			((Text)component).setText((String)componentsParamsDefaultValuesMap.get(component));
    		} else if(component instanceof Button){
    			((Button)component).setSelection((Boolean)componentsParamsDefaultValuesMap.get(component));
    		} else if(component instanceof ComboWithViewer){
    			((ComboWithViewer)component).getComboViewer().setSelection(
    					new StructuredSelection(componentsParamsDefaultValuesMap.get(component)));
    		}
    	});
	}
    
}
