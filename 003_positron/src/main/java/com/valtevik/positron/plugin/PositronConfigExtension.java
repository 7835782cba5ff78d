package com.valtevik.positron.plugin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.api.connector.AIConnector;
import com.valtevik.positron.api.connector.param.CheckBoxConnectorParam;
import com.valtevik.positron.api.connector.param.ComboConnectorParam;
import com.valtevik.positron.api.connector.param.ConnectorParamBase;
import com.valtevik.positron.api.connector.param.ConnectorParamType;
import com.valtevik.positron.api.connector.param.PasswordTextFieldConnectorParam;
import com.valtevik.positron.api.connector.param.TextFieldConnectorParam;
import com.valtevik.positron.connector.AIConnectorsManager;
import com.valtevik.positron.connector.param.ConnectorParamUtil;
import com.valtevik.positron.core.actions.ExcludedPositronActions;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.util.PositronOptionsUtil;
import com.valtevik.positron.enterprise.EnterpriseInfoProvider;
import com.valtevik.positron.enterprise.additionalactions.AdditionalActionsFileMediator;
import com.valtevik.positron.enterprise.additionalactions.AdditionalActionsFileMediatorProvider;
import com.valtevik.positron.enterprise.completion.EnterpriseAiServiceOptionUtil;
import com.valtevik.positron.enterprise.completion.WebEnterpriseExternalAICompletionDetailsProvider;
import com.valtevik.positron.enterprise.completion.WebEnterpriseExternalAiCompletionProviderCreator;
import com.valtevik.positron.enterprise.options.OptionsUtil;
import com.valtevik.positron.plugin.exceptions.SaveOptionException;
import com.valtevik.positron.utilities.json.AIActionDetails;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.io.IOUtil;
import ro.sync.ecss.extensions.api.webapp.plugin.ServletPluginConfigExtension;
import ro.sync.ecss.extensions.api.webapp.plugin.servlet.ServletException;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.util.UtilAccess;

/**
 * Config servlet extension for the Enterprise Web Positron plugin.
 *
 */
public class PositronConfigExtension extends ServletPluginConfigExtension {

  /**
   * Translator.
   */
  private static final Translator TRANSLATOR = Translator.getInstance();
  
  /**
   * Util access.
   */
  private UtilAccess utilAccess = PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess();

  /**
   * Direct connector ID property key. 
   */
  public static final String DIRECT_CONNECTOR_ID = "web.ai.positron.selected.connector";

  /**
   * The path to the CSS file.
   */
  public static final String CSS_FILE_PATH = "/config-page.css";
  
  /**
   * Logger for logging messages.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PositronConfigExtension.class.getName());
  
  /**
   * Handles all the connectors.
   */
  private AIConnectorsManager connectorsManger = AIConnectorsManager.getInstance();
  
  /**
   * Map to store the options.
   */
  private Map<String, Object> options;
  
  /**
   * The excluded actions.
   */
  private final Set<String> excludedActionsIds = new LinkedHashSet<>();
  
  /**
   * Initializes the configuration settings.
   * 
   * It sets up the default options and clears any previously stored data
   * regarding additional actions files.
   */
  @Override
  public void init() throws ServletException {
    super.init();
    // Recreated on each init; it is filled only when getOptionsJson calls computeOptions.
    options = new HashMap<>();
    setDefaultOptions(computeDefaultOptions());
    // The mediator is cleared first and then pointed at the stored folder, which may be null.
    AdditionalActionsFileMediatorProvider.getInstance().getAdditionalActionsMediator().cleanData();
    AdditionalActionsFileMediatorProvider.getInstance().getAdditionalActionsMediator().setActionsFolderFilePath(
        getOption("oxygen.positron.plugin.actions.folder", null));
  }
  

  /**
   * @return The path that should be appended to the web app context path.
   */
  public String getPath() {
    return "web-ai-positron-config";
  }

  /**
   * Initializes the options for the AI Positron plugin configuration.
   * 
   * This method prepares various configuration parameters, including connector options,
   * and checkbox settings, and stores them in the options map.
   */
  private void computeOptions() {
    List<AIConnector> connectors = connectorsManger.getConnectors();
    
    // Always "true" in this extension.
    options.put("positron_enterprise_distribution", Boolean.TRUE.toString());
    options.put("oxygen.positron.plugin.actions.folder", getOption("oxygen.positron.plugin.actions.folder", null));
    options.put("is_positron_enterprise_distribution_licensed", Boolean.toString(
        EnterpriseInfoProvider.isLicensed()));
    options.put("oxygen.positron.plugin.context.info", 
        getOption("oxygen.positron.plugin.context.info", ""));
    options.put("oxygen.positron.plugin.load.default.actions", 
        Boolean.toString(isCheckBoxOptionSelected(
        "oxygen.positron.plugin.load.default.actions", Boolean.toString(true)))
      );
    options.put(DIRECT_CONNECTOR_ID, 
        getOption(DIRECT_CONNECTOR_ID, connectors.get(0).getConnectorId())
      );
    options.put("oxygen.positron.plugin.ignore.actions", getOption("oxygen.positron.plugin.ignore.actions", null));

    // A one-element array lets the lambda below set the flag; a local boolean would have to be
    // effectively final.
    boolean[] isConfigurationStarted = new boolean[1];

    connectors.forEach(connector -> connector.getParametersList().forEach(param -> {
       String optionId = computeOptionIdentifier(connector, param);
       String defaultValue = ConnectorParamUtil.getParamDefaultValueAsString(param);
       String optionValue = getOption(optionId, defaultValue);
       // The raw stored value is exported, before the checkbox mapping below.
       options.put(optionId, optionValue);

       // Checkbox values may be stored as "on"/"off". They are mapped to "true"/"false" so they
       // can be compared with the default. Example: default "false" and stored "off" do not count
       // as a change.
       if (param.getType() == ConnectorParamType.CHECK_BOX
           && ("on".equals(optionValue) || "off".equals(optionValue))) {
         optionValue = Optional.of(optionValue).filter(t -> "on".equals(t)).map(t -> Boolean.TRUE.toString())
             .orElse(Boolean.FALSE.toString());
       }

       // Any connector parameter that differs from its default marks the configuration as started.
       if (!Objects.equals(defaultValue, optionValue)) {
         isConfigurationStarted[0] = true;
       }
    })
    );

    // Exported as the string "true" or "false", like the other flags.
    options.put("isConfigurationStarted", Boolean.toString(isConfigurationStarted[0]));
  }

  /**
   * Computes the default options.
   * This method is called on init to initialize the default options.
   * 
   * @return A map with the default options.
   */
  private Map<String, String> computeDefaultOptions() {
    Map<String, String> defaultOptions = new HashMap<>();

    List<AIConnector> connectors = connectorsManger.getConnectors();
    // Set default option values.
    defaultOptions.put(DIRECT_CONNECTOR_ID, connectors.get(0).getConnectorId());
    defaultOptions.put("oxygen.positron.plugin.context.info", "");
    defaultOptions.put("oxygen.positron.plugin.load.default.actions", String.valueOf(Boolean.TRUE));
    // Null defaults: no actions folder and no license server settings until they are set.
    defaultOptions.put("oxygen.positron.plugin.actions.folder", null);
    connectors.forEach(connector -> connector.getParametersList().forEach(param -> {
      String optionId = computeOptionIdentifier(connector, param);
      defaultOptions.put(optionId, ConnectorParamUtil.getParamDefaultValueAsString(param));
     })
   );
    defaultOptions.put("oxygen.positron.plugin.license.server.url", null);
    defaultOptions.put("oxygen.positron.plugin.license.server.user", null);
    defaultOptions.put("oxygen.positron.plugin.license.server.pass", null);

    return defaultOptions;
  }

  /**
   * Generates the HTML form for the AI Positron plugin options but also with CSS code.
   * 
   * @return The complete HTML document.
   */
  public String getOptionsForm() {
    // Rebuilt on every render so that setOption edits the list as this form shows it. Excluded IDs
    // the provider no longer reports are dropped here, so they disappear from the stored list on
    // the next save.
    excludedActionsIds.clear();
    try {
      Set<String> actualSupportedActionsIds = WebEnterpriseExternalAiCompletionProviderCreator
        .newWebEnterpriseExternalAiCompletionDetailsProvider(null, null)
        .requestSupportedActionsForFiltering(true)
        .stream()
        .map(AIActionDetails::getId)
        .collect(Collectors.toSet());
      
      excludedActionsIds.addAll(new ExcludedPositronActions(
          getOption("oxygen.positron.plugin.ignore.actions", "")).getExcludedActionsIDs().stream()
          .filter(actualSupportedActionsIds::contains)
          .collect(Collectors.toList()));
    } catch (Exception ex) {
      // If the supported actions can't be fetched, the set stays empty and the page is still
      // rendered.
      LOGGER.error(ex.getMessage(), ex);
    }
    
    StringBuilder htmlBuilder = new StringBuilder();

    htmlBuilder.append("<!DOCTYPE html>\n");
    htmlBuilder.append("<html>\n");

    htmlBuilder.append("<head>\n");
    htmlBuilder.append(MessageFormat.format("<title>{0}</title>\n", TRANSLATOR.getTranslation("AI_Positron_Assistant_Enterprise")));
    htmlBuilder.append("<meta charset=\"utf-8\"></meta>\n");
    htmlBuilder.append("</head>\n");

    addCSS(htmlBuilder);

    htmlBuilder.append("<body>\n");

    htmlBuilder.append("  <div class=\"ai-positron-tab\">\n");
    htmlBuilder
        .append("    <button id=\"serviceConfigTabButton\" class=\"ai-positron-tab__link\">" + TRANSLATOR.getTranslation("AI_Service") + " </button>\n");
    htmlBuilder.append(
        "    <button id=\"preferencesConfigTabButton\" class=\"ai-positron-tab__link\">" + TRANSLATOR.getTranslation("Preferences") + "</button>\n");
    // The license server tab button and its content below are added under the same condition, so
    // every tab button has a matching content block.
    if (!EnterpriseInfoProvider.isLicensed()) {
      htmlBuilder.append("    <button id=\"licenseServerConfigTabButton\" class=\"ai-positron-tab__link\">")
         .append(TRANSLATOR.getTranslation("License_Server"))
         .append("</button>\n");
    }
    htmlBuilder.append("  </div>\n");

    addPreferenceConfigTabContent(htmlBuilder);
    addAIServiceConfigTabContent(htmlBuilder);
    if (!EnterpriseInfoProvider.isLicensed()) {
      addLicenseServerConfigTabContent(htmlBuilder);
    }

    htmlBuilder.append(
        "<script type=\"text/javascript\" src=\"../plugin-resources/web-author-ai-positron-plugin-config-page/config-page.js\"></script>\n");

    htmlBuilder.append("</body>\n");
    htmlBuilder.append("</html>");

    return htmlBuilder.toString();
  }
  
  /**
   * Retrieves the contents from a specified resource path within the classpath
   * and returns it as a String.
   * 
   * @param resourcePath The path to the resource in the classpath.
   * @return The contents of the resource, or null if the input stream is null.
   * @throws IOException If an error occurs while reading the resource.
   */
  public String readResource(String resourcePath) throws IOException {
      String result = null;

      try (InputStream resource = getClass().getResourceAsStream(resourcePath)) {
          if (resource != null) {
              // The result stays null when the resource is not on the classpath.
              result = IOUtil.readFromStream(false, resource, null);
          }
      }

      return result != null ? result : null;
  }

  /**
   * Appends the CSS styling for the configuration page.
   * 
   * @param htmlBuilder StringBuilder to which the CSS content will be appended.
   */
  private void addCSS(StringBuilder htmlBuilder) {
    try {
      String cssContent = readResource(CSS_FILE_PATH);
      
      if (cssContent != null) {
        htmlBuilder.append("<style>\n" + cssContent + "\n</style>\n");
      } else {
        LOGGER.error("The CSS file not found.");
      }

    } catch (Throwable e) {
      // Catching Throwable means a CSS problem leaves the page unstyled instead of failing the
      // render.
      LOGGER.error("An error occured on CSS loading.", e);
    }

  }

  /**
   * Appends the HTML for the AI service configuration tab.
   * 
   * @param htmlBuilder StringBuilder to which the AI service configuration HTML content will be appended.
   */
  private void addAIServiceConfigTabContent(final StringBuilder htmlBuilder) {
    htmlBuilder.append("<div id=\"serviceConfig\" class=\"ai-positron-tab__content\">\n");
    appendConnectorsCombo(htmlBuilder);
    connectorsManger.getConnectors()
    .forEach(connector -> appendConnectorInputsSection(connector, htmlBuilder));
    htmlBuilder.append("</div>\n");
  }

  /**
   * Appends the HTML for the license server configuration tab to the given StringBuilder.
   * 
   * @param htmlBuilder StringBuilder to which the license server configuration HTML content will be appended.
   */
  private void addLicenseServerConfigTabContent(final StringBuilder htmlBuilder) {
    StringBuilder sb = new StringBuilder();

    sb.append("<div id=\"licenseServerConfig\" class=\"ai-positron-tab__content\">\n");
    sb.append("  ").append("<div class=\"ai-positron-column-group\">\n");
    String serverURLValueFromOptions = getOption("oxygen.positron.plugin.license.server.url", null);
    // The explanation of licensing choices is shown only until a server URL has been stored.
    if (serverURLValueFromOptions == null) {
      sb.append("    ").append("<p class=\"ai-positron-ls-licensing--info__paragraph\">")
         .append(TRANSLATOR.getTranslation("License_WA_Positron_Enterprise_info")).append("</p>\n");
      sb.append("    ").append("<ul class=\"ai-positron-ls-licensing--info__unordered-list\">\n");
      sb.append("      ").append("<li>").append(TRANSLATOR.getTranslation("License_WA_Positron_Enterprise_using_WA_license")).append("</li>\n");
      sb.append("      ").append("<li>").append(TRANSLATOR.getTranslation("License_WA_Positron_Enterprise_using_license_server")).append("</li>\n");
      sb.append("    ").append("</ul>\n");
    }

    sb.append("    ").append("<label>").append(TRANSLATOR.getTranslation("Server_URL")).append("</label>\n");
    final String lsUrlInput = "<input name=\"{0}\" value=\"{1}\" class=\"ai-positron-column-group__text-input\" type=\"text\" placeholder=\"https://host:port/oXygenLicenseServlet/license-servlet\"/>\n";
    sb.append("    ").append(MessageFormat.format(lsUrlInput, "oxygen.positron.plugin.license.server.url", escapeHtml(Optional.ofNullable(serverURLValueFromOptions).orElse(""))));

    sb.append("    ").append("<label>").append(TRANSLATOR.getTranslation("User")).append("</label>\n");
    final String lsUserInput = "<input name=\"{0}\" value=\"{1}\" class=\"ai-positron-column-group__text-input\" type=\"text\" autocomplete=\"one-time-code\"/>\n";
    String userFromOptions = super.getOption("oxygen.positron.plugin.license.server.user", null);
    sb.append("    ").append(MessageFormat.format(lsUserInput, "oxygen.positron.plugin.license.server.user", 
        escapeHtml(Optional.ofNullable(userFromOptions).orElse(""))));

    sb.append("    ").append("<label>").append(TRANSLATOR.getTranslation("Password")).append("</label>\n");
    String currentLsPass = getOption("oxygen.positron.plugin.license.server.pass", null);
    final String lsServerPassInput = "<input name=\"{0}\" class=\"ai-positron-column-group__text-input small_margin_bottom\" type=\"password\" autocomplete=\"one-time-code\" placeholder=\"{1}\" />\n";
    // The stored password is never written to the page; the asterisks only signal that one exists.
    String placeholder = (String) Optional.ofNullable(currentLsPass).map(t -> "*************************").orElse("");
    sb.append("    ").append(MessageFormat.format(lsServerPassInput, "oxygen.positron.plugin.license.server.pass", placeholder));

    sb.append("    ")
       .append("<label class=\"ai-positron-column-group__info-label\">For security reasons we don't show existing passwords.</label>\n");

    sb.append("  ").append("</div>\n");
    sb.append("</div>\n");

    htmlBuilder.append(sb);
  }

  /**
   * Appends the HTML for the preference configuration tab to the given StringBuilder.
   * 
   * @param htmlBuilder StringBuilder to which the preference configuration HTML content will be appended.
   */
  private void addPreferenceConfigTabContent(final StringBuilder htmlBuilder) {
    //Get the default actions checkbox.
    final String loadActionsCheckbox = MessageFormat.format(
        "    <div class=\"ai-positron-input__checkbox\">\n" + 
        "      <input type=\"checkbox\"{1}name=\"{2}\" class=\"ai-positron-column-group__checkbox-input\" title=\"{3}\"></input>\n" + 
        "      <label>{0}</label>\n" + 
        "    </div>\n", 
        TRANSLATOR.getTranslation("Load_Default_Actions"), isCheckBoxOptionSelected(
            "oxygen.positron.plugin.load.default.actions", Boolean.toString(true)) ? " checked=\"true\" " : " ", 
            "oxygen.positron.plugin.load.default.actions", "");
    //Get the additional actions section.
    String customActionsLabel = "    <div class=\"ai-positron-custom-actions__label\">\n" + 
        "       <label>"+ TRANSLATOR.getTranslation("Additional_Actions_Label") +"</label>" + 
        "    </div>\n";  
    
    String errorLabel = "    <div class=\"ai-positron-custom-actions__error_label\">\n" + 
        "       <label id=\"additionalAIActionsErrLabelId\"></label>\n" + 
        "    </div>\n";
    
    // Only the file name of the stored folder path is displayed; the escaped full path goes into
    // the field's title.
    String fileName = getOption("oxygen.positron.plugin.actions.folder", null);
    if (fileName != null) {
      fileName = (new File(fileName)).getName();
    }
    String inputFile = "    <div class=\"additional-actions\">\n" + 
        "       <input type=\"text\" readonly=\"true\" value=\"{0}\" id=\"actionsFolder\" placeholder=\"{1}\" name=\"{2}\" title=\"{3}\" class=\"ai-positron-actions__custom-actions-dir-folder\"></input>\n" + 
        "       <button class=\"ai-positron-custom-actions__btn\" title=\"" + quoteForPattern(TRANSLATOR.getTranslation("Additional_Actions_Upload_Tooltip")) + "\"  id=\"loadZipFile\">"+ quoteForPattern(TRANSLATOR.getTranslation("Upload_Actions")) +"</button>\n" + 
        "       <button class=\"ai-positron-custom-actions__btn\" id=\"removeActionsFolder\" title=\"" +  quoteForPattern(TRANSLATOR.getTranslation("Additional_Actions_Clear_Tooltip"))  +"\">"+ quoteForPattern(TRANSLATOR.getTranslation("Remove_Actions")) +"</button>\n" + 
        "       <input type=\"file\" style=\"display:none;\" id=\"myfile\" name=\"myfile\" accept=\".zip\"></input>\n" +  
        "    </div>\n";

    
    //Get the exclude actions section.
    Map<String, List<AIActionDetails>> groupedActions = groupActionsByCategories();
    
    //Get the whole html code for the preference content.
    final String preferenceConfig = 
        "  <div id=\"preferencesConfig\" class=\"ai-positron-tab__content\">\n" + 
        "    <label class=\"ai-positron-input__label\" for=\"contextInputTextArea\">{0}</label>\n"+
        "    <textarea id=\"contextInputTextArea\" placeholder=\"{2}\" class=\"ai-positron-input__text-area\" rows=\"5\" name=\"{3}\">{4}</textarea>\n" +
        "    <div class=\"ai-positron-input__info-label\">{1}</div>"+ 
        "    <label class=\"ai-positron-section__title\">{5}</label>\n"+
        quoteForPattern(loadActionsCheckbox + 
        customActionsLabel + 
        MessageFormat.format(inputFile, fileName != null ? escapeHtml(fileName) : "", TRANSLATOR.getTranslation("Additional_Actions_Placeholder"),
            "oxygen.positron.plugin.actions.folder", escapeHtml(getOption("oxygen.positron.plugin.actions.folder", ""))) + 
        errorLabel + 
        (groupedActions.isEmpty() ? "" : getExcludeActionsComponent(groupedActions))) + 
        "  </div>\n";
    
    // The pattern already contains the formatted checkbox, actions folder and exclude-actions
    // markup. That text is quoted, so the second MessageFormat pass keeps it literal.
    htmlBuilder.append(MessageFormat.format(preferenceConfig, 
        TRANSLATOR.getTranslation("Context") + ":",
        TRANSLATOR.getTranslation("Context_Info_Label"), 
        "E.g.: You are a technical writer assistant using DITA XML to document how to repair wind turbines.", 
        "oxygen.positron.plugin.context.info", 
        escapeHtml(getOption("oxygen.positron.plugin.context.info", "")), 
        TRANSLATOR.getTranslation("Actions")));
  }

  /**
   * Quotes a text so that MessageFormat outputs it literally.
   * 
   * @param text The text to quote.
   * @return The quoted text.
   */
  private static String quoteForPattern(String text) {
    return text.isEmpty() ? "" : "'" + text.replace("'", "''") + "'";
  }

  /**
   * Encodes the HTML special characters of a plain text value.
   * 
   * @param text The text to encode.
   * @return The encoded text, or null if the text is null.
   */
  private static String escapeHtml(String text) {
    if (text == null) {
      return null;
    }
    // "&" must be replaced first, otherwise the entities added by the later replacements would be
    // escaped again. Example: "a<b" becomes "a&lt;b", not "a&amp;lt;b".
    return text.replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\"", "&quot;")
        .replace("'", "&#39;");
  }

  /**
   * Generates the HTML for the exclude actions.
   * 
   * @param groupedActions The map of grouped AI actions by their categories.
   * @return The HTML string for excluded actions.
   */
  private String getExcludeActionsComponent(Map<String, List<AIActionDetails>> groupedActions) {
    String excludeActionsLabel = "    <div class=\"ai-positron-custom-actions__label\">\n" + 
        "       <label>" + TRANSLATOR.getTranslation("Select_Available_Actions_Explanation")  + "</label>\n" + 
        "  </div>\n";
    
    ExcludedPositronActions excludedActions = new ExcludedPositronActions(
        getOption("oxygen.positron.plugin.ignore.actions", ""));
    
    //Get all the exclude actions inputs.
    StringBuilder excludeActionsInputs = new StringBuilder();
    excludeActionsInputs.append("<div class=\"ai-positron__exclude-actions\">\n");
    
      for (Map.Entry<String, List<AIActionDetails>> entry : groupedActions.entrySet()) {
        excludeActionsInputs.append("<div class=\"ai-positron__exclude-actions__category\">\n");
        excludeActionsInputs.append("<div class=\"ai-positron__exclude-actions__category__title\">\n");
        excludeActionsInputs.append("<label id=\"label-" + entry.getKey() + "\" class=\"ai-positron__exclude-actions__category__title__label\">" + entry.getKey() + "</label>");
        excludeActionsInputs.append("</div>\n");

        excludeActionsInputs.append("<div id=\"items-"+ entry.getKey() + "\" class=\"ai-positron__exclude-actions__category__items\">\n");
        
        entry.getValue().forEach(action -> {
          excludeActionsInputs.append("<div id=\"" + 
              action.getId() + "\" class=\"ai-positron__exclude-actions__action\">\n");
          
          excludeActionsInputs.append("<label class=\"ai-positron__input__label-checkbox\">" + 
                  "<input name=\"action-enable-" + action.getId() + "\" type=\"checkbox\"" +
                         (excludedActions.isExcludedAction(action.getId()) ? "" : " checked=\"true\" ") + "></input>" +
                  action.getTitle() + "</label>\n");
          
          excludeActionsInputs.append("</div>\n");
        });

        excludeActionsInputs.append("  </div>\n");
        excludeActionsInputs.append("</div>\n");
      }

      excludeActionsInputs.append("</div>\n");

    return excludeActionsLabel + excludeActionsInputs.toString();
  }
  /**
   * Requests all the AI actions and uses them
   * to create a map that has the ID of each category as a key
   * and the corresponding list of actions as a value.
   * 
   * @return the map that contains the AI actions
   *         sorted by categories.
   */
  private Map<String, List<AIActionDetails>> groupActionsByCategories() {
    WebEnterpriseExternalAICompletionDetailsProvider provider = 
        WebEnterpriseExternalAiCompletionProviderCreator
            .newWebEnterpriseExternalAiCompletionDetailsProvider(null, null);
    List<AIActionDetails> actions = provider.requestSupportedActionsForFiltering(false);
    // A LinkedHashMap keeps categories in the order they first appear in the provider's list, and
    // actions in list order within each category.
    Map<String, List<AIActionDetails>> actionsGrouped = new LinkedHashMap<>();
    actions.forEach(action -> {
      if (!actionsGrouped.containsKey(action.getCategoryId())) {
        actionsGrouped.put(action.getCategoryId(), new ArrayList<>());
      }
      actionsGrouped.get(action.getCategoryId()).add(action);
    });
    return actionsGrouped;
  }
  /**
   * Appends a section for a specific AI connector's input parameters to the HTML form.
   * The visibility of the section is determined by whether it corresponds to the selected connector.
   * 
   * @param connector   The AI connector for which the section is being created.
   * @param htmlBuilder The StringBuilder to which the section HTML will be appended.
   */
  private void appendConnectorInputsSection(final AIConnector connector, final StringBuilder htmlBuilder) {
    String defaultConnectorId = connectorsManger.getConnectors().get(0).getConnectorId();

    // Only the section of the stored connector is displayed and the others are hidden. With no
    // stored selection, the first connector's section is shown.
    htmlBuilder.append(
        MessageFormat.format("  <div id=\"{0}\" style=\"display: {1}\" class=\"connector-section\">\n", 
        connector.getConnectorId() + "-section", Objects.equals(connector.getConnectorId(),
        getOption(DIRECT_CONNECTOR_ID, defaultConnectorId)) ? "block" : "none"));

      // A one-element array so the lambda can set the flag. The footnote below is added only if a
      // password parameter was rendered.
      boolean[] hasPasswordParams = new boolean[] {false};
      List<ConnectorParamBase> parameters = updateConnectorParamsMessagesForWeb(connector.getConnectorId(), connector.getParametersList());
      parameters.forEach(param -> {
       switch (param.getType()) {
        case COMBO_BOX:
          appendComboBoxInput(connector, (ComboConnectorParam) param, htmlBuilder);
          break;
        case TEXT_FIELD:
          appendTextFieldInput(connector, (TextFieldConnectorParam) param, htmlBuilder);
          break;
        case PASSWORD_TEXT_FIELD:
          hasPasswordParams[0] = true;
          appendApiKeyInput(connector, (PasswordTextFieldConnectorParam) param, htmlBuilder);
          break;
        case CHECK_BOX:
          appendCheckBoxInput(connector, (CheckBoxConnectorParam) param, htmlBuilder);
          break;
        default:
          break;
       }
      });
      if (hasPasswordParams[0]) {
        htmlBuilder.append("    <div class=\"ai-positron__api-key-info\">");
        // This "*" matches the one appendApiKeyInput inserts before the colon of the key's label.
        htmlBuilder.append("* ");
        htmlBuilder.append(TRANSLATOR.getTranslation("API_Key_Explanation_Label"));
        htmlBuilder.append("\n");
        htmlBuilder.append("    </div>\n");
      }
    htmlBuilder.append("  </div>\n");
  }

  /**
   * Updates the connector parameter messages for the Web version.
   * 
   * @param connectorID    The ID of the connector.
   * @param originalParams The original list of ConnectorParamBase.
   * @return The updated list of ConnectorParamBase with modified messages.
   */
  private List<ConnectorParamBase> updateConnectorParamsMessagesForWeb(String connectorID,
      List<ConnectorParamBase> originalParams) {
    // This is the given list, not a copy. The setters below change those parameter objects, and
    // the same list is returned.
    List<ConnectorParamBase> params = originalParams;

    // Only the key parameter of "ms-azure-open-ai-connector" gets web-specific info and extra info
    // text.
    if ("ms-azure-open-ai-connector".equals(connectorID)) {
      for (int i = 0; i < params.size(); i++) {
        ConnectorParamBase param = params.get(i);
        if ("ai_key_param".equals(param.getId())) {
          PasswordTextFieldConnectorParam aiConnectorParam = (PasswordTextFieldConnectorParam) param;

          aiConnectorParam.setInfo(TRANSLATOR.getTranslation("MS_Azure_Connecion_Info_Toolip_Web"));

          String apiKeyExtraInfo = 
              new StringBuilder()
                .append(TRANSLATOR.getTranslation("MS_Azure_Connecion_Client_Secret_Web")).append("\n")
                  .append("    - AZURE_CLIENT_ID\n")
                  .append("    - AZURE_CLIENT_SECRET\n")
                  .append("    - AZURE_TENANT_ID\n").append("\n")
                .append(TRANSLATOR.getTranslation("MS_Azure_Connecion_Client_Certificate_Web")).append("\n")
                  .append("    - AZURE_CLIENT_ID\n")
                  .append("    - AZURE_CLIENT_CERTIFICATE_PATH\n")
                  .append("    - AZURE_CLIENT_CERTIFICATE_PASSWORD\n")
                  .append("    - AZURE_TENANT_ID\n").append("\n")
                .append(TRANSLATOR.getTranslation("MS_Azure_Connecion_Client_Username_Password_Web")).append("\n")
                  .append("    - AZURE_CLIENT_ID\n")
                  .append("    - AZURE_USERNAME\n")
                  .append("    - AZURE_PASSWORD\n")
                  .append("    - AZURE_TENANT_ID")
              .toString();

          aiConnectorParam.setExtraInfo(apiKeyExtraInfo);
        }
      }
    }

    return params;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void setOption(String key, String newValue) {
    // Each exclude-actions checkbox arrives as its own key: "action-enable-" plus the action ID,
    // the same name getExcludeActionsComponent writes. The set edited here is the one
    // getOptionsForm rebuilt from the stored ignore list, so a save is applied on top of the last
    // rendered form.
    if (key.startsWith("action-enable-")) {
      String actionId = key.replace("action-enable-", "");
       // An unchecked checkbox (off) excludes the action.
      if ("off".equals(newValue) && !excludedActionsIds.contains(actionId)) {
        excludedActionsIds.add(actionId);
      } else if ("on".equals(newValue)) {
        // A checked checkbox (on) enables the action again.
        excludedActionsIds.remove(actionId);
      }

     
      // The whole ignore list is rewritten after every checkbox, joined with ", ", and stored as
      // null once nothing is excluded. Example: with {a, b} excluded, "action-enable-a" = "on"
      // leaves "b".
      super.setOption("oxygen.positron.plugin.ignore.actions", 
          excludedActionsIds.isEmpty() ? null : excludedActionsIds.stream().collect(Collectors.joining(", ")));
    } else if ("oxygen.positron.plugin.actions.folder".equals(key)) {
      AdditionalActionsFileMediator actionsMediator = 
          AdditionalActionsFileMediatorProvider.getInstance().getAdditionalActionsMediator();
      // A null or empty value means the additional actions were removed.
      boolean isNoneOption = newValue == null || "".equals(newValue);
      try {
        // The mediator is pointed at the folder stored before this change, which is then cleared
        // or replaced.
        actionsMediator.setActionsFolderFilePath(getOption("oxygen.positron.plugin.actions.folder", null));
        if (isNoneOption) {
          actionsMediator.cleanAdditionalActionsFolder();
        } else {
          actionsMediator.saveAdditionalActionsFolder();
        }
      } catch (IOException e) {
        LOGGER.error(e.getMessage(), e);
        // The save is aborted and the stored folder option keeps its previous value.
        throw new SaveOptionException(e.getMessage());
      }
      
      // When a folder is saved, the stored value is the location the mediator reports, not the
      // submitted value.
      super.setOption(key, isNoneOption ? newValue : actionsMediator.getFolderLocation());
      // Resets the mediator state after each folder change, as init also does.
      actionsMediator.cleanData();
    }  else if (key.endsWith("ai_key_param") || "oxygen.positron.plugin.license.server.pass".equals(key)) {
      // API keys (any key ending in "ai_key_param") and the license server password are stored
      // only in encrypted form.
      String encryptedNewKeyValue = utilAccess.encrypt(newValue);
      // Stored secrets are never sent to the page, so an empty field keeps the current value. An
      // encrypted value equal to the stored one is not rewritten either.
      boolean valueWasChanged = encryptedNewKeyValue != null && !newValue.isEmpty() && !encryptedNewKeyValue.equals(getOption(key, null));
      if (valueWasChanged) {
        super.setOption(key, encryptedNewKeyValue);
      } else {
        // In every other case the option is written only when the submitted value encrypts to the
        // stored default, which restores that default.
        final boolean isResetOption = Objects.equals(encryptedNewKeyValue, getDefaultOptions().get(key));
        if (isResetOption) {
          super.setOption(key, getDefaultOptions().get(key));
        }
      }
    } else {
      super.setOption(key, newValue);
    }
  }

  /**
   * Appends a combo box input for a connector's parameter.
   * 
   * @param connector The AI connector.
   * @param param     The parameter of the connector.
   * @param htmlBuilder        The StringBuilder to which the combo box HTML will be appended.
   */
  private void appendComboBoxInput(AIConnector connector, ComboConnectorParam param, StringBuilder htmlBuilder) {
    String comboOptionId = computeOptionIdentifier(connector, param);
    
    htmlBuilder.append(MessageFormat.format(
        "    <div class=\"ai-positron-column-group\">\n" + 
        "      <label class=\"ai-positron-column-group__label\" for=\"{0}\">{1}</label>\n" + 
        "      <select class=\"ai-positron-column-group__combobox-input\" id=\"{0}\" name=\"{0}\" title=\"{2}\">\n", 
        comboOptionId, param.getLabel(), Optional.ofNullable(param.getTooltip()).orElse("")));

    param.getValues().forEach(item -> {
      String itemVal = PositronOptionsUtil.toStringValue(item);
      htmlBuilder.append(MessageFormat.format("        <option value=\"{0}\"", 
          itemVal.replace("<", "&#60;").replace(">", "&#62;")));
      
      // The selected item is the stored value, otherwise the default option, otherwise "".
      if (Objects.equals(itemVal, getOption(comboOptionId, getDefaultOptions().getOrDefault(comboOptionId, "")))) {
        htmlBuilder.append(" selected=\"\" ");
      }
      
      htmlBuilder.append(MessageFormat.format(">{0}</option>\n", itemVal.replace("<", "&#60;").replace(">", "&#62;")));
    });

    htmlBuilder.append("      </select>\n");
    htmlBuilder.append("    </div>\n");
  }

  /**
   * Appends a text field input for a connector's parameter.
   * 
   * @param connector The AI connector.
   * @param param     The parameter of the connector.
   * @param htmlBuilder        The StringBuilder to which the text field HTML will be appended.
   */
  private void appendTextFieldInput(AIConnector connector, TextFieldConnectorParam param, final StringBuilder htmlBuilder) {
    String paramKey = computeOptionIdentifier(connector, param);
    htmlBuilder.append(MessageFormat.format(
        "    <div class=\"ai-positron-column-group\">\n" + 
        "      <label class=\"ai-positron-column-group__label\">{0}</label>\n"
        + "      <input type=\"text\" value=\"{1}\" placeholder=\"{3}\" class=\"ai-positron-column-group__text-input\" name=\"{2}\" title=\"{4}\"></input>\n"
        + 
        "    </div>\n", 
        param.getLabel(), 
        Optional.ofNullable(getOption(
            paramKey, 
            ConnectorParamUtil.getParamDefaultValueAsString(param)
        )).map(PositronConfigExtension::escapeHtml).orElse(""), 
        paramKey, 
        Optional.ofNullable(param.getPlaceholderText()).orElse(""), 
        Optional.ofNullable(param.getTooltip()).orElse("")));
  }

  /**
   * Appends a password field (API key) input for a connector's parameter.
   * 
   * @param connector The AI connector.
   * @param param     The parameter of the connector.
   * @param htmlBuilder        The StringBuilder to which the API key input HTML will be appended.
   */
  private void appendApiKeyInput(AIConnector connector, PasswordTextFieldConnectorParam param,
      final StringBuilder htmlBuilder) {
    String paramKey = computeOptionIdentifier(connector, param);

    String currentApiKey = getOption(paramKey, null);

    String placeholder = "*************************";

    // Asterisks when a key is stored, a prompt when not; the key itself is never written to the
    // page.
    if (currentApiKey == null) {
      placeholder = "Type your API Key here";
    }

    htmlBuilder.append(MessageFormat.format(
        "    <div class=\"ai-positron-column-group\">\n" + 
        "      <label class=\"ai-positron-column-group__label\">{0}</label>\n" + 
        "<div class=\"ai-positron-param__api-key\">\n"
        + "<input type=\"password\" name=\"{1}\" class=\"ai-positron-column-group__text-input small_margin_bottom\" placeholder=\"{2}\" autocomplete=\"one-time-code\" autocorrect=\"off\" autocapitalize=\"off\" spellcheck=\"false\" title=\"{3}\"></input>\n"
        + (param.getExtraInfo() == null ? "" : "<button onclick=\"openEnterpriseDoc()\" class=\"ai-positron__input__icon-btn\"><img height=\"16px\" src=\"../plugin-resources/web-author-ai-positron-plugin/InlineHelp16.png\" alt=\"More details\" title=\""
            + param.getInfo() + "\n\n" + param.getExtraInfo() + "\"></img></button>")
        + 
        "</div>\n" + 
        "      <label class=\"ai-positron-column-group__info-label\">"+(param.getInfo() == null ? "": param.getInfo())+"</label>\n"
        + "    </div>\n",
        param.getLabel().replace(":", "*:"), 
        paramKey, 
        placeholder, 
        Optional.ofNullable(param.getTooltip()).orElse("")));
  }

  /**
   * Appends a checkbox input for a connector's parameter.
   * 
   * @param connector The AI connector.
   * @param param     The parameter of the connector.
   * @param htmlBuilder        The StringBuilder to which the checkbox HTML will be appended.
   */
  private void appendCheckBoxInput(AIConnector connector, CheckBoxConnectorParam param,
      final StringBuilder htmlBuilder) {
    String paramKey = computeOptionIdentifier(connector, param);
    String checkBoxValue = Boolean.toString(isCheckBoxOptionSelected(paramKey, 
          ConnectorParamUtil.getParamDefaultValueAsString(param)));

    htmlBuilder.append(MessageFormat.format(
        "    <div>\n" + 
        "      <input type=\"checkbox\"{1}name=\"{2}\" class=\"ai-positron-column-group__checkbox-input\" title=\"{3}\"></input>\n"
        + "      <label title=\"{3}\">{0}</label>\n" + 
        "    </div>\n", 
        param.getLabel(), 
        String.valueOf(Boolean.TRUE).equals(checkBoxValue) ? " checked=\"" + checkBoxValue + "\" " : " ",
        paramKey, Optional.ofNullable(param.getTooltip()).orElse("")));
  }

  /**
   * Appends a dropdown (combo) for selecting an AI connector.
   * 
   * @param htmlBuilder The StringBuilder to which the connectors combo HTML will be appended.
   */
  private void appendConnectorsCombo(StringBuilder htmlBuilder) {
    htmlBuilder.append(MessageFormat.format(
        "  <div class=\"ai-positron-column-group\">\n" + 
        "    <label class=\"ai-positron-column-group__label\" for=\"{0}\">{1}</label>\n" + 
        "    <select  class=\"ai-positron-column-group__combobox-input\" name=\"{0}\">\n", 
        DIRECT_CONNECTOR_ID, TRANSLATOR.getTranslation("AI_Connector") + ":"));

    String defaultConnectorId = connectorsManger.getConnectors().get(0).getConnectorId();
    // Selection uses the same fallback to the first connector as the connector sections.
    connectorsManger.getConnectors()
        .forEach(connector -> htmlBuilder.append(MessageFormat.format(
            "      <option value=\"{0}\" id=\"{0}\" {1}>{2}</option>\n", 
            connector.getConnectorId(),
                Objects.equals(connector.getConnectorId(),
                getOption(DIRECT_CONNECTOR_ID, defaultConnectorId)) ? " selected=\"\" " : "", 
                    connector.getConnectorName())));

    htmlBuilder.append("    </select>\n");
    htmlBuilder.append("  </div>\n");
  }
  
  /**
   * Compute the options.
   * 
   * @return the JSON containing the options.
   */
  public String getOptionsJson() {
    computeOptions();
    
    try {
      // Serializes the whole options map, including the values computeOptions just set.
      return new ObjectMapper().writeValueAsString(options);
    } catch (JsonProcessingException e) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(e.getMessage(), e);
      }
    }
    
    // Returns null when serialization fails; the failure is logged only at debug level.
    return null;
  }

  /**
   * Method for returning the checkbox value.
   * 
   * Parses the option for boolean tags.
   * 
   * @param optionTag     The saved option tag.
   * @param defaultValue  The default value that may be used in case
   *                      that it can't be retrieved an option.
   * @return The option selected field for checkboxes.
   */
  public boolean isCheckBoxOptionSelected(String optionTag, String defaultValue) {
    // Uses the stored value, or the given default when unset, and parses it as a boolean through
    // OptionsUtil.
    return OptionsUtil.parseBooleanOption(getOption(optionTag, defaultValue));
  }
  
  /**
   * Computes the preference key option.
   * 
   * @param connector The connector.
   * @param param The AI param.
   * 
   * @return The computed preference key option.
   */
  private static String computeOptionIdentifier(AIConnector connector, ConnectorParamBase param) {
    // The same key is used for defaults, form field names, stored options and the JSON. If the key
    // changes, values stored under the old key are no longer read.
    return EnterpriseAiServiceOptionUtil.getAiServiceOptionKey(connector.getConnectorId(), param.getId());
  }
}
