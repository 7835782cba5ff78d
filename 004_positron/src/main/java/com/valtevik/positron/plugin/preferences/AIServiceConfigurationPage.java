package com.valtevik.positron.plugin.preferences;

import com.valtevik.positron.api.connector.AIConnector;
import com.valtevik.positron.api.connector.param.CheckBoxConnectorParam;
import com.valtevik.positron.api.connector.param.ComboConnectorParam;
import com.valtevik.positron.api.connector.param.ConnectorParamBase;
import com.valtevik.positron.api.connector.param.ConnectorParamType;
import com.valtevik.positron.api.connector.param.InfoMultilineLabelParam;
import com.valtevik.positron.api.connector.param.KeyValueTableConnectorParam;
import com.valtevik.positron.api.connector.param.PasswordTextFieldConnectorParam;
import com.valtevik.positron.api.connector.param.TextFieldConnectorParam;
import com.valtevik.positron.connector.AIConnectorsManager;
import com.valtevik.positron.connector.api.BuiltInAIConnector;
import com.valtevik.positron.core.engines.EnginesManagerProvider;
import com.valtevik.positron.core.engines.IEnginesManager;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.util.OpenAIModelUtil;
import com.valtevik.positron.core.util.PositronOptionsUtil;
import com.valtevik.positron.plugin.AIPositronInfoProvider;
import com.valtevik.positron.plugin.ui.MultilineLabel;
import com.valtevik.positron.plugin.ui.TextFieldWithPlaceHolder;
import com.valtevik.positron.plugin.ui.ThemeColorProvider;
import com.valtevik.positron.plugin.util.DirectConnectionHelper;
import com.valtevik.positron.plugin.util.IconsLoader;
import com.valtevik.positron.plugin.util.SecurityHelper;
import com.valtevik.positron.plugin.util.UIUtil;
import com.valtevik.positron.utilities.AIProviderConstants;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Vector;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicComboBoxEditor;

import ro.sync.exml.plugin.option.OptionPagePluginExtension;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionChangedEvent;
import ro.sync.exml.workspace.api.options.WSOptionListener;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;
import ro.sync.exml.workspace.api.standalone.ui.TextField;

/**
 * Option page to select the AI Engine and connector parameters - API keys etc.
 */
public class AIServiceConfigurationPage extends OptionPagePluginExtension {
  /**
   * The default inset, in pixels.
   */
  private static final int DEFAULT_INSET = 7;
  /**
   * Inset (in pixels) between components that are usually grouped together, like
   * a label and its associated text field.
   */
  private static final int SPACE_BETWEEN_GROUPED_ELEMENTS_INSET = 3;

  /**
   * The translator.
   */
  private static final Translator TRANSLATOR = Translator.getInstance();

  /**
   * Used to get the values for layout properties.
   */
  private static final JRadioButton DEFAULT_RADIO_BUTTON = new JRadioButton();
  
  /**
   * <code>true</code> if the last added component was a check box or radio button.
   */
  private boolean wasCheckboxOrRadio = false;
  
  /**
   * The Positron service address.
   */
  private TextField serviceAddressField;
  
  /**
   * The engine model combo box.
   */
  private JComboBox<String> defaultModelCombo;
  /**
   * Chooses the AI connector to be used in direct mode.
   */
  private JComboBox<AIConnector> connectorsCombo;
  /**
   * The main panel, displaying the selection of engine and other options.
   */
  private JPanel optionPanel;
  /**
   * Stores the components which are configuration elements for each connector, easy to show/hide if needed.
   */
  private Map<String, List<Component>> connectorParamsComponents = new HashMap<>();
  
  /**
   * Map which stores the default value of each configurable component.
   */
  private Map<Component, Object> componentsParamsDefaultValuesMap = new HashMap<>();

  /**
   * Maps each option id to its supplier. <br/>
   * Each option can have its value set from UI and the value can be retrieved from the UI via this map.
   */
  private final Map<String, Supplier<Object>> paramsInputsMap = new HashMap<>();

  /**
   * Width limit in pixels for text fields.
   */
  public static final int TEXT_FIELD_DEFAULT_WIDTH_LIMIT = 200;
  /**
   * Engines manager.
   */
  private IEnginesManager enginesManager;

  /**
   * Link to the credits page.
   */
  private static final String CREDITS_EXPLANATION_LINK = "https://ai-service.example/#credits";
  /**
   * Listeners added to the configuration settings, which are active only when direct connection is enabled.
   */
  @SuppressWarnings("rawtypes")
  private List<WSOptionListener> directConnectionEngineListeners = new ArrayList<WSOptionListener>();

  /**
   * Listener for the selected direct connector option, installed by the last page initialization.
   */
  private WSOptionListener connectorOptionListener;

  /**
   * Listener for the default engine model option, installed by the last page initialization.
   */
  private WSOptionListener engineModelOptionListener;

  /**
   * Maps each connector id to the UI component that edits its engine (model) parameter, 
   * so that it can be refreshed when the engine option changes.
   */
  private Map<String, Component> connectorsAIModelParams = new HashMap<>();

  /**
   * Label which displays the disclaimer of an engine
   */
  private final MultilineLabel disclaimerLabel = new MultilineLabel();
  
  
  /**
   * Method which saves the values of the components.
   *
   * @see ro.sync.exml.workspace.api.options.WorkspaceOptionPagePluginExtension#apply(ro.sync.exml.workspace.api.PluginWorkspace)
   */
  public void apply(PluginWorkspace pluginWorkspace) {
    WSOptionsStorage optionsStorage = pluginWorkspace.getOptionsStorage();
    if (optionsStorage != null) {
      if (DirectConnectionHelper.isDirectConnection()) {
        AIConnector selectedConnector = (AIConnector) connectorsCombo.getSelectedItem();
        optionsStorage.setOption("oxygen.positron.plugin.direct.connector", selectedConnector.getConnectorId());

        AIConnectorsManager.getInstance().getConnectors().forEach(connector ->
          connector.getParametersList().forEach(param -> {
            String paramOptionId = DirectConnectionHelper.computeOptionIdentifier(connector, param);
            // Parameters without an input supplier, such as info labels, are skipped. Their stored
            // option values stay untouched.
            Optional.ofNullable(paramsInputsMap.get(paramOptionId)).ifPresent(paramValueSupplier -> {
              // Retrieve the value from the UI
              Object paramValue = paramsInputsMap.get(paramOptionId).get();
              // Lists, booleans and strings from the UI are all stored in string form.
              optionsStorage.setOption(paramOptionId, PositronOptionsUtil.toStringValue(paramValue));
            });
          }));

      } else {
        optionsStorage.setOption("oxygen.positron.plugin.positron.address", serviceAddressField.getText());
        String selEngine = (String) defaultModelCombo.getSelectedItem();
        // A null, empty or "<Default>" selection is stored as null, so the default engine applies.
        // Any other value is stored as chosen.
        optionsStorage.setOption("default.engine.model", selEngine == null || selEngine.isEmpty() || "<Default>".equals(selEngine) ? null : selEngine);
      }
    }
  }
  
  /**
   * Method which restores the default values of the components.
   *
   * @see ro.sync.exml.workspace.api.options.OptionPagePluginExtension#restoreDefaults()
   */
  public void restoreDefaults() {
    if (!DirectConnectionHelper.isDirectConnection()) { // case for the classical Positron, with Oxygen specific option panel layout
      serviceAddressField.setText("https://ai-service.example");
      defaultModelCombo.setSelectedItem("<Default>");
    } else {

      // Select the default connector - the Open AI one
      Optional<AIConnector> defaultConnectorOpt = AIConnectorsManager.getInstance().getConnectors().stream()
          .filter(connector -> "open-ai-connector".equals(connector.getConnectorId()))
          .findAny();
      // Falls back to the first connector when no connector has this id. Index 0 needs at least
      // one connector in the combo.
      defaultConnectorOpt.ifPresentOrElse(
          defaultConnector -> connectorsCombo.setSelectedItem(defaultConnector),
          () -> connectorsCombo.setSelectedIndex(0));

      // Reinit the config form for all connectors, to match the defaults
      componentsParamsDefaultValuesMap.keySet().forEach(component -> {
        // Each component is reset from the default value recorded when it was created. The cast
        // used for each component type must match the type of value stored for it.
        if (component instanceof KeyValueTablePanel) {
          KeyValueTablePanel tableParam = (KeyValueTablePanel) component;
          // The default value of a key-value table is a list of its items.
          tableParam.getModel().setItems((List)componentsParamsDefaultValuesMap.get(component));
        } else if (component instanceof JTextField) {
          ((JTextField) component).setText((String) componentsParamsDefaultValuesMap.get(component));
        } else if (component instanceof JPasswordField) {
          ((JPasswordField) component).setText(String.valueOf(componentsParamsDefaultValuesMap.get(component)));
        } else if (component instanceof JCheckBox) {
          ((JCheckBox) component).setSelected((Boolean) componentsParamsDefaultValuesMap.get(component));
        } else if (component instanceof JComboBox) {
          ((JComboBox) component).setSelectedItem(componentsParamsDefaultValuesMap.get(component));
        }
      });

    }
  }

  /**
   * 
   * @see ro.sync.exml.workspace.api.options.WorkspaceOptionPagePluginExtension#getTitle()
   */
  public String getTitle() {
    return TRANSLATOR.getTranslation("AI_Service_Configuration");
  }
  
  /**
   * 
   * @see ro.sync.exml.workspace.api.options.WorkspaceOptionPagePluginExtension#init(ro.sync.exml.workspace.api.PluginWorkspace)
   */
  public JComponent init(PluginWorkspace pluginWorkspace) {
    optionPanel = new JPanel(new GridBagLayout());

    enginesManager = EnginesManagerProvider.getInstance().getEnginesManager();
    
    // Initialize the disclaimer label with minimal styling
    disclaimerLabel.setFont(UIManager.getFont("Label.font"));
    disclaimerLabel.setForeground(ThemeColorProvider.getInstance().getDisclaimerColor());

    if (DirectConnectionHelper.isDirectConnection()) {
      initializeDirectConnectionElements();
    } else {
      initializePositronServiceElements();
    }
    
    // State is loaded before the layout is computed. Layout then calls
    // showComponentsOnlyForSelectedConnector, which reads the selection. The selection listener
    // also fires here while the parameter maps are still empty, so at that point it hides nothing.
    loadPageState(pluginWorkspace);
    
    computeUILayout();
    
    // The preferred width is fixed at 300 pixels and the height is taken from the layout, so the
    // page's width does not follow its widest component.
    optionPanel.setPreferredSize(new Dimension(300, optionPanel.getPreferredSize().height));
    
    return optionPanel;
  }

  /**
   * Initialize components to be shown in Direct Connection variant.
   */
  private void initializeDirectConnectionElements() {
    List<AIConnector> connectors = AIConnectorsManager.getInstance().getConnectors();
    // The temporary JComboBox only provides a model over a copy of the connector list. The factory
    // creates the combo that is shown.
    connectorsCombo = OxygenUIComponentsFactory.createComboBox(new JComboBox<>(new Vector<>(connectors)).getModel());
    @SuppressWarnings("unchecked")
    ListCellRenderer<? super AIConnector> oldRenderer = (ListCellRenderer<? super AIConnector>) connectorsCombo
        .getRenderer();
    connectorsCombo.setRenderer(new ListCellRenderer<AIConnector>() {
      @Override
      public Component getListCellRendererComponent(JList<? extends AIConnector> list, AIConnector value, int index,
          boolean isSelected, boolean cellHasFocus) {
        // The original renderer keeps the look and feel, and only the text is replaced by the
        // connector's name. Components that are not labels are returned unchanged.
        Component component = oldRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (component instanceof JLabel && value != null) {
          ((JLabel) component).setText(value.getConnectorName());
        }
        return component;
      }
      
    });
    connectorsCombo.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        // Changing the selection fires one event for the deselected item and one for the selected
        // item. Only the second one is handled, so the work runs once.
        if (e.getStateChange() == ItemEvent.SELECTED) {
          // Move the focus to the panel.
          optionPanel.requestFocus();
          // Hide all components that were previously shown and show only those that are for the currently selected connector.
          showComponentsOnlyForSelectedConnector();
        }
      }
    });

    // Listen for future changes of the option
    WSOptionsStorage connectorOptionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
    if (connectorOptionListener != null) {
      connectorOptionsStorage.removeOptionListener(connectorOptionListener);
    }
    connectorOptionListener = new WSOptionListener("oxygen.positron.plugin.direct.connector") {
      @Override
      public void optionValueChanged(WSOptionChangedEvent event) {
        // Remove previous listener and install new one
        updateChangeConnectorEngineListeners();
      }
    };
    connectorOptionsStorage.addOptionListener(connectorOptionListener);

    updateChangeConnectorEngineListeners();
  }

  /**
   * See {@link #directConnectionEngineListeners}.
   */
  private void updateChangeConnectorEngineListeners() {
    // Remove previous listeners
    WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
    // Drops the listeners for the previously selected connector. Without this, listeners would
    // pile up each time the connector option changes.
    directConnectionEngineListeners.forEach(listener -> optionsStorage.removeOptionListener(listener));
    directConnectionEngineListeners.clear();
    
    // Install a new listener, for the current selected connector
    Object selectedConnectorObj = connectorsCombo.getSelectedItem();
    // Only built-in connectors name an engine parameter, so other connectors get no engine
    // listener.
    if (selectedConnectorObj instanceof BuiltInAIConnector) {
      BuiltInAIConnector selConnector = (BuiltInAIConnector) selectedConnectorObj;
      ConnectorParamBase param = DirectConnectionHelper.getConnectorParamById(selConnector, selConnector.getEngineParam());
      if (param != null) {
        WSOptionListener listener = new WSOptionListener(DirectConnectionHelper.computeOptionIdentifier(selConnector, param)) {
          @Override
          public void optionValueChanged(WSOptionChangedEvent event) {
            // When the option is set, refresh its value in the connector config panel.
            Component component = connectorsAIModelParams.get(selConnector.getConnectorId());
            // The field is refreshed from the engine manager's current engine, not from the
            // event's value.
            String currentEngine = enginesManager.getCurrentEngine();
            if (component instanceof JTextField) {
              ((JTextField) component).setText(currentEngine);
            } else if (component instanceof JComboBox) {
              ((JComboBox<?>) component).setSelectedItem(currentEngine);
            }
          }
        };
        optionsStorage.addOptionListener(listener);
        
        directConnectionEngineListeners.add(listener);
      }
    }
  }

  /**
   * Initialize components to be shown if not using a direct AI connection.
   */
  private void initializePositronServiceElements() {
    // Create and set up all UI elements
    serviceAddressField = OxygenUIComponentsFactory.createTextField();
    serviceAddressField.setWidthLimit(TEXT_FIELD_DEFAULT_WIDTH_LIMIT);
    
    engineInfoLabel = new MultilineLabel(Translator.getInstance().getTranslation("Default_model_explanation"));

    DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>(); 
    OpenAIModelUtil.getSupportedOptionsModels().forEach(model::addElement);
    defaultModelCombo = OxygenUIComponentsFactory.createComboBox(model);

    defaultModelCombo.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        String selectedModel = (String)defaultModelCombo.getSelectedItem();
        engineInfoLabel.setText(OpenAIModelUtil.getModelExplanation(selectedModel));
      }
    });
    
    defaultModelCombo.setRenderer(getModelsComboRenderer());

    
    // Listen for future changes of the options
    WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
    if (engineModelOptionListener != null) {
      optionsStorage.removeOptionListener(engineModelOptionListener);
    }
    engineModelOptionListener = new WSOptionListener("default.engine.model") {
      @Override
      public void optionValueChanged(WSOptionChangedEvent event) {
        // Show the new value of the option set by the user in another place
        model.setSelectedItem(OpenAIModelUtil.getAIModelFromOptions("default.engine.model"));
      }
    };
    optionsStorage.addOptionListener(engineModelOptionListener);
  }

  /**
   * @return A renderer that shows the UI labels and tooltips of the models.
   */
  private DefaultListCellRenderer getModelsComboRenderer() {
    return new DefaultListCellRenderer() {
      
      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
          boolean cellHasFocus) {
        JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        String modelName = (String) value;
        label.setText(getUILabelForModelID(modelName));
        String tooltipForModelID = getUITooltipForModelID(modelName);
        if (tooltipForModelID != null) {
          // The fixed 400px body width makes long tooltips wrap instead of showing as one wide
          // line.
          label.setToolTipText("<html><body style='width:400px;'>" + tooltipForModelID + "</html>");
        }

        
        return label;
      }
    };
  }

  /**
   * Compute the UI layout to be displayed.
   */
  private void computeUILayout() {
    // All components are removed and a new layout is set, so each call rebuilds the page from
    // scratch.
    optionPanel.removeAll();
    optionPanel.setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.gridwidth = 2;
    gbc.weightx = 1;
    gbc.weighty = 0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;

    if (DirectConnectionHelper.isDirectConnection()) {
      addDirectConnectionElements(optionPanel, gbc);
    } else {
      addAIPositronServiceElements(optionPanel, gbc);
    }
    
    // Add the last component, to take the vertical space
    gbc.gridx = 0;
    // A filler panel with weighty 1 takes up the remaining height, which keeps the rows at the top
    // of the page.
    gbc.gridy++;
    gbc.gridwidth = 2;
    gbc.weightx = 1;
    gbc.weighty = 1;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.insets = UIUtil.getNoInsets();
    optionPanel.add(new JPanel(), gbc);
    optionPanel.revalidate();
    optionPanel.repaint();
  }
  
  /**
   * Add elements for the direct connection variant.
   * 
   * @param optionPanel The option panel, in the grid bag layout.
   * @param gbc The grid bag constraints to add the component to.
   */
  private void addDirectConnectionElements(JPanel optionPanel, GridBagConstraints gbc) {
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.gridwidth = 1;
    gbc.weightx = 0;
    gbc.anchor = GridBagConstraints.WEST;
    // The top gap is reduced by the radio button's bottom inset, which matches the spacing used
    // after check box rows elsewhere on the page.
    gbc.insets.top = DEFAULT_INSET - DEFAULT_RADIO_BUTTON.getInsets().bottom;
    gbc.insets.left = 0;
    optionPanel.add(new JLabel(TRANSLATOR.getTranslation("AI_Connector") + ":"), gbc);
    
    // This will be allocated as much width as possible
    gbc.gridx++;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.WEST;
    // 3 + 2 = 5 pixels between the label and the combo.
    gbc.insets.left = SPACE_BETWEEN_GROUPED_ELEMENTS_INSET + 2;
    optionPanel.add(connectorsCombo, gbc);
    
    // Add params for each connector
    connectorParamsComponents.clear();
    // The page layout can be rebuilt, and every parameter component is recreated then. These maps
    // are emptied so they never keep components that are no longer on the panel.
    componentsParamsDefaultValuesMap.clear();
    paramsInputsMap.clear();
    AIConnectorsManager.getInstance().getConnectors().forEach(connector -> reloadUIConnectorParameters(connector, gbc));
    
    // Hide the disclaimer initially.
    disclaimerLabel.setVisible(false);
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.gridwidth = 2;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    // 7 * 3 = 21 pixels above the disclaimer, which sets it apart from the parameter rows.
    gbc.insets.top = DEFAULT_INSET * 3;
    optionPanel.add(disclaimerLabel, gbc);
    
    // Hide all except for the initial selected connector.
    showComponentsOnlyForSelectedConnector();
  }

  /**
   * Show only the components for the currently selected engine in UI combo.
   */
  private void showComponentsOnlyForSelectedConnector() {
    AIConnectorsManager.getInstance().getConnectors().forEach(connector -> {
      // Requires a selected connector. loadPageState selects one before the layout is built.
      String selectedConnectorId = ((AIConnector) connectorsCombo.getSelectedItem()).getConnectorId();
      boolean isSelectedConnector = connector.getConnectorId().equals(selectedConnectorId);
      // All connectors' rows stay in the grid, and only the selected connector's rows are visible.
      // Connectors with no parameters have no entry, which is why getOrDefault is used.
      connectorParamsComponents.getOrDefault(connector.getConnectorId(), Collections.emptyList()).forEach(component -> component.setVisible(isSelectedConnector));
    });
    updateDisclaimerVisibility();
  }

  /**
   * Updates the visibility and content of the disclaimer label based on the current connector.
   * If the connector has no disclaimer text, the label is hidden.
   */
  private void updateDisclaimerVisibility() {
    AIConnector selectedConnector = (AIConnector) connectorsCombo.getSelectedItem();
    String disclaimer = selectedConnector.getDisclaimer();
    // Only a null disclaimer hides the label. An empty string still shows an empty label.
    if (disclaimer != null) {
      disclaimerLabel.setText(disclaimer);
      disclaimerLabel.setVisible(true);
    } else {
      disclaimerLabel.setVisible(false);
    }
  }

  /**
   * Add elements for the variant when not using a direct connection.
   * 
   * @param optionPanel The option panel, in the grid bag layout.
   * @param gbc The grid bag constraints to add the component to.
   */
  private void addAIPositronServiceElements(JPanel optionPanel, GridBagConstraints gbc) {
    // Add address label
    gbc.gridy++;
    gbc.gridwidth = 1;
    gbc.weightx = 0;
    gbc.insets.top = DEFAULT_INSET - DEFAULT_RADIO_BUTTON.getInsets().bottom;
    gbc.insets.left = 0;
    optionPanel.add(new JLabel(TRANSLATOR.getTranslation("Address") + ":"), gbc);

    // Add Positron server URL
    gbc.gridx++;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    // BASELINE keeps the field's text on the same line as the label's text.
    gbc.anchor = GridBagConstraints.BASELINE;
    gbc.insets.left = SPACE_BETWEEN_GROUPED_ELEMENTS_INSET + 2;
    optionPanel.add(serviceAddressField, gbc);

    // Add default model label
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.weightx = 0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets.top = DEFAULT_INSET;
    gbc.insets.left = 0;
    optionPanel.add(new JLabel(TRANSLATOR.getTranslation("Default_model") + ":"), gbc);

    // Add default model combo
    gbc.gridx++;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.BASELINE;
    gbc.insets.left = SPACE_BETWEEN_GROUPED_ELEMENTS_INSET + 2;
    optionPanel.add(createEngineModelComboPanel(), gbc);
    
    gbc.gridx = 1;
    gbc.gridy++;
    gbc.gridwidth = 2;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.insets.top = SPACE_BETWEEN_GROUPED_ELEMENTS_INSET;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets.left = SPACE_BETWEEN_GROUPED_ELEMENTS_INSET + 2;
    optionPanel.add(engineInfoLabel, gbc);

  }
  
  /**
   * Label that explains the selected default model.
   */
  private MultilineLabel engineInfoLabel;

  /**
   * @return The panel with the combo for the engine and a button to show more information about each model.
   */
  private JPanel createEngineModelComboPanel() {
    JPanel enginePanel = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();

    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.BASELINE;
    enginePanel.add(defaultModelCombo, gbc);
    
    gbc.gridx++;
    gbc.weightx = 0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets.left = SPACE_BETWEEN_GROUPED_ELEMENTS_INSET;
    
    JButton linkButon = OxygenUIComponentsFactory.createToolbarButton(
          new AbstractAction(TRANSLATOR.getTranslation("More_details"), IconsLoader.loadIcon("/images/Help12.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
              try {
                // If the browser cannot be opened or the link is invalid, the click has no effect.
                Desktop.getDesktop().browse(new URI(CREDITS_EXPLANATION_LINK));
              } catch (IOException | URISyntaxException exc) {
              }
            }
        }, false);
    linkButon.setMargin(new Insets(1, 1, 1, 1));
    enginePanel.add(linkButon, gbc);

    return enginePanel;
  }

  /**
   * Load the saved options into the UI components.
   * 
   * @param pluginWorkspace The plugin workspace.
   */
  private void loadPageState(PluginWorkspace pluginWorkspace) {
    WSOptionsStorage optionsStorage = pluginWorkspace.getOptionsStorage();
    if (optionsStorage == null) {
      return;
    }

    if (DirectConnectionHelper.isDirectConnection()) {
      if (connectorsCombo != null) {
        String savedConnectorId = optionsStorage.getOption(
            "oxygen.positron.plugin.direct.connector",
            "open-ai-connector");
        Optional<AIConnector> engineOpt = AIConnectorsManager.getInstance().getConnectors().stream()
            .filter(con -> Objects.equals(con.getConnectorId(), savedConnectorId))
            .findAny();
        if (engineOpt.isPresent()) {
          connectorsCombo.setSelectedItem(engineOpt.get());
        } else {
          // select the first one by default
          connectorsCombo.setSelectedIndex(0);
        }
      }
      
    } else {
      String aiServiceURL = optionsStorage.getOption("oxygen.positron.plugin.positron.address",
          "https://ai-service.example");
      serviceAddressField.setText(aiServiceURL);

      defaultModelCombo
          .setSelectedItem(Optional.ofNullable(OpenAIModelUtil.getAIModelFromOptions("default.engine.model")).orElse("<Default>"));
    }
  }

  /**
   * Add the UI components for the parameters of a connector.
   * 
   * @param connector The connector to reload
   * @param gbc       The grid bag constraints to add the components to.
   */
  private void reloadUIConnectorParameters(AIConnector connector, GridBagConstraints gbc) {
    // The list must exist before any parameter is added. Every add helper calls get(...).add(...)
    // on it without a null check.
    connectorParamsComponents.put(connector.getConnectorId(), new ArrayList<>());
    
    // Reset for each connector, so the first row of a connector never shortens its gap because of
    // the previous connector's last check box.
    this.wasCheckboxOrRadio = false;

    connector.getParametersList()
        .forEach(param -> addUIComponentsForConnectorParam(connector, param, gbc));

    // Show extra info about API keys locations if there is a password param.
    if (connector.getParametersList().stream().anyMatch(param -> param.getType() == ConnectorParamType.PASSWORD_TEXT_FIELD)) {
      // The note is added once per connector, after all of its parameters, and only if at least
      // one parameter is a password field.
      MultilineLabel apiKeyLabel = new MultilineLabel("* " + TRANSLATOR.getTranslation("Password_Param_Store_Info"));
      gbc.gridwidth = 2;
      gbc.gridy++;
      gbc.gridx = 0;
      gbc.insets.top = DEFAULT_INSET * 3;
      optionPanel.add(apiKeyLabel, gbc);
      
      connectorParamsComponents.get(connector.getConnectorId()).add(apiKeyLabel);
    }

    optionPanel.repaint();
  }

  /**
   * Add UI component for an connector parameter.
   * 
   * @param connector   The connector.
   * @param param       The param to add.
   * @param gbc         The grid bag constraints to add the component to.
   */
  private void addUIComponentsForConnectorParam(AIConnector connector, ConnectorParamBase param,
      GridBagConstraints gbc) {
    // The label and check box helpers increment gridx before placing anything, so starting at -1
    // puts their first component in column 0.
    gbc.gridx = -1;
    gbc.gridy++;
    gbc.insets.left = 0;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets.bottom = 0;
    switch (param.getType()) {
    case CHECK_BOX:
      gbc.insets.top = DEFAULT_INSET - (wasCheckboxOrRadio ? DEFAULT_RADIO_BUTTON.getInsets().bottom : 0)
          - DEFAULT_RADIO_BUTTON.getInsets().top;
      addCheckBoxParam(connector, (CheckBoxConnectorParam) param, gbc);
      wasCheckboxOrRadio = true;
      break;

    case COMBO_BOX:
      // After a check box row, the radio button's bottom inset is taken off the gap. Together with
      // the check box's own padding, the visible spacing then stays close to DEFAULT_INSET.
      gbc.insets.top = DEFAULT_INSET - (wasCheckboxOrRadio ? DEFAULT_RADIO_BUTTON.getInsets().bottom : 0);
      addComboBoxParam(connector, (ComboConnectorParam) param, gbc);
      wasCheckboxOrRadio = false;
      break;

    case TEXT_FIELD:
      gbc.insets.top = DEFAULT_INSET - (wasCheckboxOrRadio ? DEFAULT_RADIO_BUTTON.getInsets().bottom : 0);
      addTextFieldParam(connector, (TextFieldConnectorParam) param, gbc);
      wasCheckboxOrRadio = false;
      break;
      
    case PASSWORD_TEXT_FIELD:
      gbc.insets.top = DEFAULT_INSET - (wasCheckboxOrRadio ? DEFAULT_RADIO_BUTTON.getInsets().bottom : 0);
      addPasswordTextFieldParam(connector, (PasswordTextFieldConnectorParam) param, gbc);
      wasCheckboxOrRadio = false;
      break;
      
    case KEY_VALUE_TABLE:
      gbc.insets.top = DEFAULT_INSET - (wasCheckboxOrRadio ? DEFAULT_RADIO_BUTTON.getInsets().bottom : 0);
      addKeyValueTableParam(connector, (KeyValueTableConnectorParam)param, gbc);
      wasCheckboxOrRadio = false;
        break;
      
    case INFO_MULTILANE_LABEL:
      gbc.insets.top = DEFAULT_INSET - (wasCheckboxOrRadio ? DEFAULT_RADIO_BUTTON.getInsets().bottom : 0);
      addMultilineLabelParam(connector, (InfoMultilineLabelParam) param, gbc);
      wasCheckboxOrRadio = false;
      break;
      
    default:
      break;
    }
  }
  
  /**
   * Add a multiline label param. Used for displaying info to the user.
   * @param connector The connector.
   * @param param The param.
   * @param gbc The grid bag constraints to add the component to.
   */
  private void addMultilineLabelParam(AIConnector connector, InfoMultilineLabelParam param, GridBagConstraints gbc) {
    if (param.getLabel() != null) {
      gbc.gridwidth = 2;
      gbc.fill = GridBagConstraints.NONE;
      JLabel paramLabel = new JLabel(param.getLabel());
      paramLabel.setToolTipText(param.getTooltip());
      optionPanel.add(paramLabel, gbc);

      connectorParamsComponents.get(connector.getConnectorId()).add(paramLabel);
      
      gbc.gridy++;
      gbc.insets.right = 0;
      gbc.insets.top = SPACE_BETWEEN_GROUPED_ELEMENTS_INSET;
    }
    
    JPanel rowPanel = new JPanel(new GridBagLayout());
    rowPanel.setOpaque(false);
    GridBagConstraints rowGbc = new GridBagConstraints();

    MultilineLabel multilineLabel = new MultilineLabel(param.getInfo());
    multilineLabel.setToolTipText(param.getTooltip());
    
    rowGbc.gridx = 0;
    rowGbc.gridy = 0;
    rowGbc.weightx = 1.0;
    rowGbc.fill = GridBagConstraints.HORIZONTAL;
    rowGbc.anchor = GridBagConstraints.CENTER;
    rowPanel.add(multilineLabel, rowGbc);
    
    connectorParamsComponents.get(connector.getConnectorId()).add(multilineLabel);

    if (param.getMoreInfoURL() != null && !param.getMoreInfoURL().isEmpty()) {
      JLabel iconLabel = new JLabel(IconsLoader.loadIcon("/images/Help18.png"));
      iconLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      iconLabel.setToolTipText(param.getTooltip());
      
      iconLabel.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          try {
            Desktop.getDesktop().browse(new URI(param.getMoreInfoURL()));
          } catch (Exception ex) {
            // ignore;
          }
        }
      });

      rowGbc.gridx = 1;
      rowGbc.weightx = 0.0;
      rowGbc.fill = GridBagConstraints.NONE;
      rowGbc.anchor = GridBagConstraints.CENTER;
      rowGbc.insets = new Insets(0, 10, 0, 0);
      rowPanel.add(iconLabel, rowGbc);
      
      connectorParamsComponents.get(connector.getConnectorId()).add(iconLabel);
    }
    
    gbc.gridwidth = 2;
    gbc.gridx = 0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    optionPanel.add(rowPanel, gbc);
    
    connectorParamsComponents.get(connector.getConnectorId()).add(rowPanel);
    
    gbc.gridy++;
  }

  /**
   * Add a table for storing key-values, used for params like request headers.
   * @param connector The connector to add the panel to.
   * @param param The key-value pair param.
   * @param gbc The grid bag constraints to add the component to.
   */
  private void addKeyValueTableParam(AIConnector connector, KeyValueTableConnectorParam param, GridBagConstraints gbc) {
    gbc.gridwidth = 2;
    if (param.getLabel() != null) {
      gbc.fill = GridBagConstraints.NONE;
      JLabel paramLabel = new JLabel(param.getLabel());
      optionPanel.add(paramLabel, gbc);
      
      connectorParamsComponents.get(connector.getConnectorId()).add(paramLabel);

      
      gbc.gridy++;
      gbc.insets.right = 0;
      gbc.insets.top = SPACE_BETWEEN_GROUPED_ELEMENTS_INSET;
    }
    
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridx = 0;
    gbc.weighty = 0.0;

    // The last argument is false here, for the stored value. It is true where the value goes into
    // the defaults map.
    KeyValueTablePanel keyTablePanel = new KeyValueTablePanel(
        (List) DirectConnectionHelper
            .getOptionValueForParam(connector, param, false));
    // A fixed size of 300 by 100 pixels keeps the table from collapsing in the grid.
    keyTablePanel.setPreferredSize(new Dimension(300, 100));
    keyTablePanel.setMinimumSize(new Dimension(300, 100));
    optionPanel.add(keyTablePanel, gbc);

    connectorParamsComponents.get(connector.getConnectorId()).add(keyTablePanel);
    
    componentsParamsDefaultValuesMap.put(keyTablePanel,
        DirectConnectionHelper.getOptionValueForParam(connector, param, true));
    
    paramsInputsMap.put(DirectConnectionHelper.computeOptionIdentifier(connector, param), keyTablePanel::getItems);
  }
  
  /**
   * Add password field param.
   * @param connector   The connector.
   * @param param       The param to add.
   * @param gbc         The constraints.
   */
  private void addPasswordTextFieldParam(AIConnector connector, PasswordTextFieldConnectorParam param, GridBagConstraints gbc) {
    addParamLabelIfNeeded(connector, param, gbc);
    
    // Wrap the JPasswordField in a container with GridBagLayout
    JPanel passwordPanel = new JPanel(new GridBagLayout());
    GridBagConstraints constraints = new GridBagConstraints();

    JPasswordField passwordField = new JPasswordField();
    passwordField.setEditable(param.isEditable());
    // An empty tooltip becomes null, so no empty tooltip pops up.
    passwordField.setToolTipText("".equals(param.getTooltip()) ? null : param.getTooltip());
    passwordField.setText(String.valueOf(DirectConnectionHelper.getOptionValueForParam(connector, param, false)));

    componentsParamsDefaultValuesMap.put(passwordField,
        DirectConnectionHelper.getOptionValueForParam(connector, param, true));

    // Add the passwordField to the password panel
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.weightx = 1.0; // Allow the passwordField to expand
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.anchor = GridBagConstraints.WEST;
    passwordPanel.add(passwordField, constraints);

    if (param.getExtraInfo() != null) {
      JButton extraInfoButton = OxygenUIComponentsFactory.createToolbarButton(new AbstractAction(null,
          IconsLoader.loadIcon("/images/InlineHelp16.png")) {
        @Override
        public void actionPerformed(ActionEvent e) {
          String message = param.getExtraInfo();
          PluginWorkspaceProvider.getPluginWorkspace().showInformationMessage(message);
        }
      }, false);
      extraInfoButton.setToolTipText(param.getExtraInfo());

      constraints.gridx++;
      constraints.weightx = 0.0;
      constraints.fill = GridBagConstraints.NONE; // Don't let the extraInfoButton grow
      constraints.insets = new Insets(0, DEFAULT_INSET - 2, 0, 0);
      passwordPanel.add(extraInfoButton, constraints);
    }

    // Add the password panel to the option panel
    optionPanel.add(passwordPanel, gbc);

    connectorParamsComponents.get(connector.getConnectorId()).add(passwordPanel);

    InfoNotePanel contextInfo = new InfoNotePanel();

    // Append extra info about the storage
    gbc.gridy++;
    // The smaller gap applies only to the info line under the password field. The saved inset is
    // restored afterwards.
    int oldTopInset = gbc.insets.top;
    gbc.insets.top = SPACE_BETWEEN_GROUPED_ELEMENTS_INSET;
    contextInfo.setMessage(TRANSLATOR.getTranslation("Password_Param_Store_Info"));
    if (param.getInfo() != null) {
      MultilineLabel infoParam = new MultilineLabel(param.getInfo());
      connectorParamsComponents.get(connector.getConnectorId()).add(infoParam);
      optionPanel.add(infoParam, gbc);
    }
    gbc.insets.top = oldTopInset;
    
    // The password is encrypted when the page is applied, so the options storage only ever
    // receives encrypted text.
    paramsInputsMap.put(DirectConnectionHelper.computeOptionIdentifier(connector, param), 
        () -> SecurityHelper.getInstance().encryptText(new String(passwordField.getPassword())));
  }
  
  /**
   * Add text field param.
   * 
   * @param connector   The connector.
   * @param param       The param to add.
   * @param gbc         The constraints.
   */
  private void addTextFieldParam(AIConnector connector, TextFieldConnectorParam param, GridBagConstraints gbc) {
    addParamLabelIfNeeded(connector, param, gbc);
    
    // Add text field
    JTextField textField = new TextFieldWithPlaceHolder(param.getPlaceholderText());
    textField.setToolTipText("".equals(param.getTooltip()) ? null : param.getTooltip());
    textField.setText((String)DirectConnectionHelper.getOptionValueForParam(connector, param, false));
    textField.setEditable(param.isEditable());
    optionPanel.add(textField, gbc);
    connectorParamsComponents.get(connector.getConnectorId()).add(textField);
    
    componentsParamsDefaultValuesMap.put(textField,
        DirectConnectionHelper.getOptionValueForParam(connector, param, true));
    if (connector instanceof BuiltInAIConnector &&
        Objects.equals(((BuiltInAIConnector)connector).getEngineParam(), param.getId())) {
      connectorsAIModelParams.put(connector.getConnectorId(), textField);
    }
    
    paramsInputsMap.put(DirectConnectionHelper.computeOptionIdentifier(connector, param), textField::getText);
  }

  /**
   * Add combo box param.
   * 
   * @param connector   The connector.
   * @param param       The param to add.
   * @param gbc         The constraints.
   */
  private void addComboBoxParam(AIConnector connector, ComboConnectorParam param, GridBagConstraints gbc) {
    addParamLabelIfNeeded(connector, param, gbc);

    // Add combo
    String currentValue = String.valueOf(DirectConnectionHelper.getOptionValueForParam(connector, param, false));
    JComboBox<String> comboBox = OxygenUIComponentsFactory.createComboBox(new JComboBox<>().getModel());

    boolean isValidValue = currentValue != null  && !currentValue.isBlank();
    boolean shouldAddCurrentValueInCombo = true;
    // Add the default items
    for (Object val : param.getValues()) {
      // Combo values must be strings; any other type fails this cast.
      String stringValue = (String) val;
      comboBox.addItem(stringValue);
      if (Objects.equals(stringValue, currentValue)) {
        // Current value is in the set of default values
        shouldAddCurrentValueInCombo = false;
      }
    }

    // If current value is not empty and different from option, add it.
    if (shouldAddCurrentValueInCombo && isValidValue) {
      comboBox.addItem(currentValue);
    }

    comboBox.setToolTipText("".equals(param.getTooltip()) ? null : param.getTooltip());
    comboBox.setEditable(param.isEditable());
    // When the stored value is blank, the first item is selected, which needs at least one
    // predefined value.
    if (isValidValue) {
      // Select current value.
      comboBox.setSelectedItem(currentValue);
    } else {
      // Select first value
      comboBox.setSelectedIndex(0);
    }
    
    /**
     * Check if this is a combo that presents the values of the main Open AI connector model param.<br/>
     * The goal is to display the help messages for each model.
     */
    boolean isOpenAIModelCombo = "open-ai-connector".equals(connector.getConnectorId())
        && Objects.equals(((BuiltInAIConnector) connector).getEngineParam(), param.getId());
    // The && above stops before the cast unless the connector id matches, so only that connector
    // is cast to BuiltInAIConnector.
    if (isOpenAIModelCombo) {
      installOpenAIModelsSupport(comboBox);
    }
    
    componentsParamsDefaultValuesMap.put(comboBox,
        DirectConnectionHelper.getOptionValueForParam(connector, param, true));

    /**
     * The combo is not aligned with other components.<br/>
     * We increase its insets top and bottom.
     */
    gbc.insets.bottom ++;
    gbc.insets.top ++;
    connectorParamsComponents.get(connector.getConnectorId()).add(comboBox);
    optionPanel.add(comboBox, gbc);
    // The increments above are undone right after adding. GridBagLayout keeps its own copy of the
    // constraints passed to add, so the combo keeps its extra pixel above and below while later
    // rows get the original insets.
    gbc.insets.bottom --;
    gbc.insets.top --;

    if (connector instanceof BuiltInAIConnector &&
        Objects.equals(((BuiltInAIConnector)connector).getEngineParam(), param.getId())) {
      connectorsAIModelParams.put(connector.getConnectorId(), comboBox);
    }
    
    // For an editable combo, the selected item comes from the editor. For model combos this is the
    // model ID whenever the shown label was not edited.
    paramsInputsMap.put(DirectConnectionHelper.computeOptionIdentifier(connector, param),
        () -> String.valueOf(comboBox.getSelectedItem()));
  }

  /**
   * Special handling of comboboxes for open ai models.<br/>
   *<ul>
   *<li>Show labels for model IDs</li>
   *<li>Show tooltips for model IDs</li>
   *</ul>
   *  
   * IMPORTANT: method should be called only for these types of combos.
   * 
   * @param comboBox The combo to enhance
   */
  private void installOpenAIModelsSupport(JComboBox<String> comboBox) {
    comboBox.setRenderer(getModelsComboRenderer());
    
    // In an editable combo the editor shows the model's UI label, but getItem must still return
    // the model ID, so the stored option never holds a label. The editor remembers which ID it
    // last showed and under which label.
    comboBox.setEditor(new BasicComboBoxEditor() {
      private Object currentSelectedItem = null;
      private String currentSelectedLabel = null;;
      @Override
      public void setItem(Object anObject) {
        // The base editor first sets its own text from the item, and the label then overwrites
        // that text. Calling super afterwards would show the raw ID instead.
        super.setItem(anObject);

        currentSelectedItem = anObject;
        currentSelectedLabel = getUILabelForModelID((String)anObject);
        editor.setText(currentSelectedLabel);
      }
      
      @Override
      public Object getItem() {
        // If the text still equals the label that was shown, the user has not edited it, so the
        // remembered model ID is returned. For example, an item "m1" shown as "Model One" returns
        // "m1". If the user typed anything else, the typed text is returned as the value.
        if (currentSelectedLabel != null && currentSelectedLabel.equals(editor.getText())) {
          // Return the model ID
          return currentSelectedItem;
        } else {
          return super.getItem();
        }
      }
    });
  }

  /**
   * "<Default>" is not a real model ID, so the default engine's ID is used to find its label and
   * tooltip.
   */
  private String getUILabelForModelID(String modelId) {
    if (Objects.equals("<Default>", modelId)) {
      modelId = AIProviderConstants.DEFAULT_ENGINE.getId();
    }
    return OpenAIModelUtil.getUILabelForModelID(modelId);
  }

  private String getUITooltipForModelID(String modelId) {
    if (Objects.equals("<Default>", modelId)) {
      modelId = AIProviderConstants.DEFAULT_ENGINE.getId();
    }
    return OpenAIModelUtil.getModelExplanation(modelId);
  }
  
  /**
   * Method which adds the label of a param into the layout, but only if its not null.
   * @param connector The connector.
   * @param param The param.
   * @param gbc The constraints for the layout.
   */
  private void addParamLabelIfNeeded(AIConnector connector, ConnectorParamBase param, GridBagConstraints gbc) {
    // Moves gridx from -1 to column 0. With a label, the label takes column 0 and the input goes
    // to column 1. Without a label, the input starts in column 0 and spans both columns.
    gbc.gridx ++;
    if (param.getLabel() != null) {
      gbc.gridwidth = 1;
      gbc.weightx = 0;
      gbc.fill = GridBagConstraints.NONE;
      gbc.anchor = GridBagConstraints.WEST;
      // A password label such as "API key:" becomes "API key*:". The asterisk points to the "*
      // ..." storage note that is added after the connector's parameters.
      JLabel paramLabel = new JLabel(param.getType() == ConnectorParamType.PASSWORD_TEXT_FIELD ? param.getLabel().replace(":", "*:") : param.getLabel());
      optionPanel.add(paramLabel, gbc);
      connectorParamsComponents.get(connector.getConnectorId()).add(paramLabel);
      gbc.gridx ++;
      // The gap between label and input is 3 + 2 = 5 pixels. Only rows with a label get this gap,
      // because insets.left is reset to 0 at the start of every parameter row.
      gbc.insets.left = SPACE_BETWEEN_GROUPED_ELEMENTS_INSET + 2;
    } else {
      // take available space
      gbc.gridwidth = 2;
      gbc.anchor = GridBagConstraints.WEST;
    }
    gbc.weightx = 1;
    gbc.insets.right = 0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
  }

  /**
   * Add a check box connector param.
   * @param connector The connector.
   * @param param The param.
   * @param gbc The layout's constraints.
   */
  private void addCheckBoxParam(AIConnector connector, CheckBoxConnectorParam param, GridBagConstraints gbc) {
    gbc.gridx ++;
    gbc.gridwidth = 2;
    gbc.insets.top = DEFAULT_INSET;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    // The box's own left inset is subtracted from the cell's left inset so the square lines up
    // with the labels in column 0. For example, a 4-pixel box inset turns the cell inset from 0
    // into -4. The next parameter row resets it to 0.
    JCheckBox checkBox = new JCheckBox();
    
    // Remove unwanted left inset
    gbc.insets.left -= checkBox.getInsets().left;

    checkBox.setText(param.getLabel());
    checkBox.setToolTipText("".equals(param.getTooltip()) ? null : param.getTooltip());
    // The stored value must be a non-null Boolean, because it is unboxed here.
    checkBox.setSelected((boolean) DirectConnectionHelper.getOptionValueForParam(connector, param, false));

    componentsParamsDefaultValuesMap.put(checkBox,
        DirectConnectionHelper.getOptionValueForParam(connector, param, true));

    connectorParamsComponents.get(connector.getConnectorId()).add(checkBox);

    optionPanel.add(checkBox, gbc);
    
    paramsInputsMap.put(DirectConnectionHelper.computeOptionIdentifier(connector, param), checkBox::isSelected);
  }

  /**
   * @see ro.sync.exml.workspace.api.options.OptionPagePluginExtension#getProjectLevelOptionKeys()
   */
  @Override
  public String[] getProjectLevelOptionKeys() {
    List<String> projectLevelOptions = new ArrayList<>();
    
    // Depending on the type of connections, return the needed params.
    if (DirectConnectionHelper.isDirectConnection()) {
      
      projectLevelOptions.add("oxygen.positron.plugin.direct.connector");

      for (AIConnector connector : AIConnectorsManager.getInstance().getConnectors()) {
        connector.getParametersList().forEach(param -> {
          // Password parameters are left out of project-level options, so they are never saved
          // with project options.
          if (param.getType() != ConnectorParamType.PASSWORD_TEXT_FIELD) {
            // Do not store project-level password params.
            projectLevelOptions.add(DirectConnectionHelper.computeOptionIdentifier(connector, param));
          }
        });
      }
    } else {
      projectLevelOptions.add("default.engine.model");
      projectLevelOptions.add("oxygen.positron.plugin.positron.address");
    }
    
    // The keys returned match the options that apply writes in the current mode.
    return projectLevelOptions.toArray(new String[0]);
  }

  /**
   * @see ro.sync.exml.workspace.api.options.OptionPagePluginExtension#getKey()
   */
  @Override
  public String getKey() {
    return AIPositronInfoProvider.getInstance().getInfo().getAIServiceConfigurationPageKey();
  }
  
  /**
   * 
   * @see ro.sync.exml.workspace.api.options.OptionPagePluginExtension#getHelpPageURL()
   */
  @Override
  public String getHelpPageURL() {
    // The help page depends on the connection mode, which is the same mode that decides the page
    // layout.
    return DirectConnectionHelper.isDirectConnection() ? 
          "https://docs.example/ug-addons/topics/ai_positron_enterprise-preferences.html#ai_positron_enterprise-preferences__ai_service_configuration" : 
          "https://docs.example/ug-addons/topics/ai_positron-preferences.html#ai_positron-preferences__ai_service_configuration";
  }
}
