/*
 * Builds a preference page that edits ten stored options covering project retrieval functions,
 * project-writing functions, external feedback sources and a retrieval sandbox. init builds the
 * option components only when the project RAG helper reports availability; otherwise it shows a
 * single message label. initOptions then loads the stored values into those components. Change
 * listeners on the checkboxes cascade enabled states: the master functions checkbox enables or
 * disables the whole dependent panel, and nested checkboxes then narrow it further. apply writes
 * every component value back to the options storage, restoreDefaults resets only the components,
 * and a stored-option listener keeps the confirmation checkbox in step with outside changes.
 */
package com.valtevik.positron.plugin.preferences;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.functions.SAToolsExecutor;
import com.valtevik.positron.plugin.AIPositronInfoProvider;
import com.valtevik.positron.plugin.ui.MultilineLabel;
import com.valtevik.positron.plugin.util.IconsLoader;
import com.valtevik.positron.plugin.util.RAGFunctionsUtil;
import com.valtevik.positron.plugin.util.UIUtil;
import com.valtevik.positron.utilities.functions.FunctionsAndRAGHelperProvider;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.ScrollPaneConstants;

import ro.sync.basic.util.PlatformDetector;
import ro.sync.exml.plugin.option.OptionPagePluginExtension;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionChangedEvent;
import ro.sync.exml.workspace.api.options.WSOptionListener;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * Preference page for the RAG and project functions options.
 */

public class RAGConfigurationPage extends OptionPagePluginExtension {
  /**
   * URL of the help page.
   */
  private static final String HELP_PAGE_URL = "https://www.valtevik.com/doc/ug-addons/topics/ai_positron-preferences.html#ai_positron-preferences__section_eyj_bfn_3fc";

  /**
   * Number of rows for the height of the text area.
   */
  private static final int TEXTAREA_HEIGHT_IN_ROWS = PlatformDetector.isMacOS() ? 5 : 7;

  /**
   * Preferred max width of this page.
   */
  private static final int PREFERRED_MAX_WIDTH_OF_PAGE = 300;

  /**
   * A dummy checkbox used to compute insets
   */
  private static final JCheckBox DUMMY_CHECKBOX = new JCheckBox();

  /**
   * Jcheckbox width
   */
  private static final int JCHECKBOX_WIDTH = DUMMY_CHECKBOX.getPreferredSize().width;

  /**
   * Internationalization.
   */
  private static final Translator TRANSLATOR = Translator.getInstance();

  /**
   * Executor used to list the available functions.
   */
  private SAToolsExecutor toolsExecutor = new SAToolsExecutor();

  /**
   * Checkbox that enable usage of RAG in the the chat from the AI addon
   */
  private JCheckBox enableRAGCheckBox;

  /**
   * Checkbox that enable writing functions
   */
  private JCheckBox enableProjectWrite;

  /**
   * Checkbox that enable asking confirmation for rag functions
   */
  private JCheckBox askConfirmationRAGCheckbox;

  /**
   * Checkbox that enable external RAG functions
   */
  private JCheckBox enableExternalRAGCheckBox;

  /**
   * Checkbox that enable functions
   */
  private JCheckBox enableFunctions;

  /**
   * Project retrieval sandbox checkbox
   */
  private JCheckBox projectRetrievalSandboxCheckbox;

  /**
   * Limit content by number of characters textfield
   */
  private JTextField limitContentTextField;

  /**
   * Project retrieval sandbox text field
   */
  private JTextField retrievalSandboxTextField;

  /**
   * Webhelp feedback token text field
   */
  private JTextField webHelpFeedbackTokenTextField;

  /**
   * Webhelp feedback description text field
   */
  private JTextField webHelpFeedbackDescriptionTextField;

  /**
   * label that contain the name of the RAG functions
   */
  private MultilineLabel ragFunctions;

  /**
   * label that contain the name of the writing functions
   */
  private MultilineLabel writingFunctions;

  /**
   * Limit content label
   */
  private JLabel limitContentLabel;

  /**
   * Panel containing all components that depend on the "Enable Oxygen Functions" checkbox
   */
  private JPanel functionsDependentOptionsPanel;

  /**
   * Listener that keeps the ask confirmation checkbox in step with the stored option.
   */
  private WSOptionListener askConfirmationOptionListener;

  /**
   * Builds the page for the host. Components exist only when the helper reports RAG available;
   * otherwise every component field stays null, which apply and restoreDefaults guard against.
   */
  @Override
  public JComponent init(PluginWorkspace paramPluginWorkspace) {
    JPanel mainPanel = new JPanel(new GridBagLayout());

    // apply repeats this same check, so both methods agree on whether the component fields were
    // ever created.
    boolean isProjectSearchAPIAvailable = FunctionsAndRAGHelperProvider.getProjectRAGHelper().isRagAvailable();

    if (isProjectSearchAPIAvailable) {
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.anchor = GridBagConstraints.WEST;

      enableFunctions = new JCheckBox(TRANSLATOR.getTranslation("Enable_Rag_Functions"));
      enableFunctions.setToolTipText(TRANSLATOR.getTranslation("Enable_Rag_Functions_Tooltip"));
      
      // The listener is attached before initOptions selects this checkbox, so loading a stored
      // value that differs from the initial unchecked state already runs the enabling cascade.
      enableFunctions.addChangeListener(e -> updateFunctionsDependentComponentsEnablingState());

      mainPanel.add(enableFunctions, gbc);

      gbc.gridy++;
      gbc.insets.top = 5;
      gbc.weightx = 1.0;
      gbc.gridwidth = 3;
      gbc.fill = GridBagConstraints.HORIZONTAL;

      // Indent the dependent options panel under the "Enable Oxygen Functions" checkbox 
      int leftInsetFromDummy = DUMMY_CHECKBOX.getInsets().left;
      // Subtracting the checkbox's own left inset from its full width lines the panel up with the
      // checkbox text rather than its box; e.g. a width of 20 and an inset of 2 give an 18 pixel
      // indent.
      gbc.insets.left = JCHECKBOX_WIDTH - leftInsetFromDummy;
      // This must be assigned before initOptions runs, because
      // updateFunctionsDependentComponentsEnablingState does nothing while this field is null.
      functionsDependentOptionsPanel = createFunctionsDependentOptionsPanel();
      mainPanel.add(functionsDependentOptionsPanel, gbc);
      
      // Must follow panel creation, since it dereferences every component field that
      // createFunctionsDependentOptionsPanel assigns.
      initOptions();
      
      gbc.gridx = 0;
      gbc.gridy++;
      gbc.gridwidth = 3;
      gbc.weightx = 1.0;
      gbc.weighty = 1.0;
      gbc.fill = GridBagConstraints.BOTH;
      gbc.insets = UIUtil.getNoInsets();
      // An empty filler with weighty 1 takes all spare vertical space, so the options stay packed
      // at the top; the insets are reset because earlier rows changed them.
      mainPanel.add(new JPanel(), gbc);

    } else {
      // A single-cell grid lets the version message label fill the whole page.
      mainPanel.setLayout(new GridLayout(1, 1));
      JComponent invalidVersionMsgLabel = OxygenUIComponentsFactory
          .createMultilineLabel(TRANSLATOR.getTranslation("Rag_Oxygen_Version_Error"), false);
      mainPanel.add(invalidVersionMsgLabel);

    }

    // Set a fixed preferred width.
    mainPanel.setPreferredSize(
        new Dimension(PREFERRED_MAX_WIDTH_OF_PAGE, mainPanel.getPreferredSize().height));

    return mainPanel;
  }

  /**
   * Create the panel with function dependent options
   * 
   * @return {@link JPanel}
   */
  private JPanel createFunctionsDependentOptionsPanel() {
    // Creates every dependent component, stores each in its field and lays them out on a
    // three-column grid: labels in column 0, fields spanning columns 1 and 2, and the info button
    // in column 2. One constraints object is mutated row by row, so each row must reset every
    // property it relies on.
    JPanel optionPanel = new JPanel(new GridBagLayout());
    // Fetched once here and captured by the confirmation listener below.
    WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();

    optionPanel.setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.WEST;

    enableRAGCheckBox = new JCheckBox(TRANSLATOR.getTranslation("Enable_Project_Rag")) {

      @Override
      public JToolTip createToolTip() {
        // The field is read only when a tooltip is actually shown, and by then the constructed
        // checkbox has already been assigned to it.
        return OxygenUIComponentsFactory.installMultilineTooltip(enableRAGCheckBox);
      }

    };

    // HTML tooltip that places the explanation above a link to the page's help URL.
    enableRAGCheckBox.setToolTipText("<html>" + TRANSLATOR.getTranslation("Rag_Project_Checkbox_Explanation") + "<br/>"
        + "<a href=\"" + HELP_PAGE_URL + "\">" + TRANSLATOR.getTranslation("Read_more") + "</a>"
        + "</html>");

    // Toggling this box updates its own dependents and, through them, the sandbox controls.
    enableRAGCheckBox.addChangeListener(e -> updateEnableRAGCheckboxDependentComponents());

    optionPanel.add(enableRAGCheckBox, gbc);

    gbc.gridy++;
    gbc.insets.top = 5;
    gbc.weightx = 1.0;
    gbc.gridwidth = 3;
    gbc.fill = GridBagConstraints.HORIZONTAL;

    // Move a little the Multiline label to align with the text of the checkbox above 
    int leftInsetFromDummy = DUMMY_CHECKBOX.getInsets().left;
    gbc.insets.left = JCHECKBOX_WIDTH - leftInsetFromDummy;


    // The explanation and the list heading are joined with a newline so that they form two lines
    // above the function list.
    String ragExplanation = TRANSLATOR.getTranslation("Rag_Explanation") + "\n"
        + TRANSLATOR.getTranslation("Rag_Functions_List");

    optionPanel.add(new MultilineLabel(ragExplanation), gbc);

    gbc.gridy++;
    gbc.weightx = 1.0;
    gbc.gridwidth = 3;
    gbc.fill = GridBagConstraints.HORIZONTAL;

    // The true flag here and the false flag for writingFunctions produce the two separate function
    // lists shown on the page.
    ragFunctions = new MultilineLabel(
        RAGFunctionsUtil.createRAGFunctionsEnumeration(toolsExecutor, true));
    ragFunctions.setLineWrap(false);

    JScrollPane scroll = OxygenUIComponentsFactory.createScrollPane(ragFunctions,
        ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

    int fontHeight = scroll.getFontMetrics(scroll.getFont()).getHeight();
    // Height is rows times the line height; e.g. 7 rows at 16 pixels give 112 pixels, or 5 rows on
    // macOS. The width stays at the pane's own preferred width.
    int height = TEXTAREA_HEIGHT_IN_ROWS * fontHeight;
    scroll.setPreferredSize(new Dimension(scroll.getPreferredSize().width, height));
    // The minimum height is set as well, because GridBagLayout falls back to minimum sizes when
    // space is short and would otherwise shrink the list.
    scroll.setMinimumSize(new Dimension(scroll.getMinimumSize().width, height));

    optionPanel.add(scroll, gbc);

    gbc.gridy++;
    gbc.gridwidth = 1;
    gbc.weightx = 0.0;
    gbc.insets.top = 10;
    // The inset is subtracted twice because this checkbox adds its own left inset, so its text
    // lines up with the label text above; e.g. 20 minus 2 times 2 gives 16.
    gbc.insets.left = JCHECKBOX_WIDTH - 2 * leftInsetFromDummy;

    askConfirmationRAGCheckbox = new JCheckBox(TRANSLATOR.getTranslation("Ask_confirm_functions"));
    // If this panel is built again, the earlier listener is removed first, so only one listener
    // per page stays registered with the storage.
    if (askConfirmationOptionListener != null) {
      optionsStorage.removeOptionListener(askConfirmationOptionListener);
    }
    // Runs when the confirmation option changes in storage and re-reads it with a default of true;
    // any stored text other than "true", ignoring case, unchecks the box.
    askConfirmationOptionListener = new WSOptionListener("oxygen.positron.plugin.ask.confirmation.rag") {

      @Override
      public void optionValueChanged(WSOptionChangedEvent arg0) {
        String value = optionsStorage.getOption("oxygen.positron.plugin.ask.confirmation.rag",
            Boolean.toString(true));
        askConfirmationRAGCheckbox.setSelected(Boolean.parseBoolean(value));

      }
    };
    optionsStorage.addOptionListener(askConfirmationOptionListener);

    optionPanel.add(askConfirmationRAGCheckbox, gbc);

    gbc.gridy++;
    gbc.insets.top = 5;
    gbc.gridwidth = 1;
    gbc.insets.left = JCHECKBOX_WIDTH - leftInsetFromDummy;

    // Kept as a field so that its enabled state can follow the RAG checkbox together with the text
    // field.
    limitContentLabel = new JLabel(TRANSLATOR.getTranslation("Limit_Content_Rag") + ":");

    optionPanel.add(limitContentLabel, gbc);

    gbc.gridx++;
    gbc.weightx = 1.0;
    gbc.gridwidth = 2;
    gbc.insets.left = 5;
    // The limit is accepted as free text; both initOptions and apply move it between component and
    // storage as a string, without parsing.
    limitContentTextField = OxygenUIComponentsFactory.createTextField();

    limitContentTextField.setToolTipText(TRANSLATOR.getTranslation("RAG_Limit_Tooltip"));

    optionPanel.add(limitContentTextField, gbc);

    gbc.gridx = 0;
    gbc.gridy++;
    gbc.weightx = 1.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets.top = 10;
    gbc.insets.left = 0;
    // Starts a new unindented section, which is why the left inset was reset to 0 above.
    enableExternalRAGCheckBox = new JCheckBox(TRANSLATOR.getTranslation("External_RAG_sources"));
    optionPanel.add(enableExternalRAGCheckBox, gbc);

    // Selecting or clearing external sources enables or disables the token and description fields.
    enableExternalRAGCheckBox.addChangeListener(e -> updateExternalRAGCheckboxDependentComponents());

    gbc.gridx = 0;
    gbc.gridy++;
    gbc.weightx = 0;
    gbc.insets.left = JCHECKBOX_WIDTH - leftInsetFromDummy;

    gbc.insets.top = 5;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = 1;
    JLabel wbTokenLabel = new JLabel(TRANSLATOR.getTranslation("Webhelp_Token_Label"));

    optionPanel.add(wbTokenLabel, gbc);

    gbc.gridx++;
    gbc.weightx = 1.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;

    gbc.insets.left = 5;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    webHelpFeedbackTokenTextField = OxygenUIComponentsFactory.createTextField();

    webHelpFeedbackTokenTextField.setToolTipText(TRANSLATOR.getTranslation("Webhelp_Token_Tooltip"));
    optionPanel.add(webHelpFeedbackTokenTextField, gbc);
    // The third column holds the info button; weightx 0 keeps it at its preferred size while the
    // token field takes the extra width.
    gbc.gridx++;

    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets.left = 3;
    gbc.weightx = 0.0;
    // The button opens an information dialog that explains the token; it does not follow a link.
    JButton linkButon = OxygenUIComponentsFactory.createToolbarButton(new AbstractAction(
        TRANSLATOR.getTranslation("More_details"), IconsLoader.loadIcon("/images/Info12.png")) {

      @Override
      public void actionPerformed(ActionEvent e) {
        PluginWorkspaceProvider.getPluginWorkspace()
            .showInformationMessage(TRANSLATOR.getTranslation("Oxygen_feedback_token_explanation"));
      }
    }, false);
    linkButon.setMargin(new Insets(1, 1, 1, 1));
    optionPanel.add(linkButon, gbc);

    gbc.gridx = 0;
    gbc.gridy++;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets.left = JCHECKBOX_WIDTH - leftInsetFromDummy;
    gbc.gridwidth = 1;

    // The description row mirrors the token row, but its field spans two columns because this row
    // has no button.
    optionPanel.add(new JLabel(TRANSLATOR.getTranslation("Webhelp_site_description")), gbc);

    gbc.gridx++;
    gbc.weightx = 1.0;
    gbc.gridwidth = 2;
    gbc.fill = GridBagConstraints.HORIZONTAL;

    gbc.insets.left = 5;
    webHelpFeedbackDescriptionTextField = OxygenUIComponentsFactory.createTextField();

    webHelpFeedbackDescriptionTextField.setToolTipText(TRANSLATOR.getTranslation("Oxygen_feedback_RAG_description_tooltip"));
    optionPanel.add(webHelpFeedbackDescriptionTextField, gbc);

    gbc.gridx = 0;
    gbc.gridy++;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets.top = 10;
    gbc.insets.left = 0;
    enableProjectWrite = new JCheckBox(TRANSLATOR.getTranslation("Enable_writing_content_in_project"));

    // Toggling writing updates the writing list and recomputes the sandbox controls.
    enableProjectWrite.addChangeListener(e -> updateEnableProjectWriteDependentComponents());
    optionPanel.add(enableProjectWrite, gbc);

    gbc.gridy++;
    gbc.weightx = 1.0;
    gbc.gridwidth = 3;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.insets.top = 5;
    gbc.insets.left = JCHECKBOX_WIDTH - leftInsetFromDummy;

    String writeExplanation = TRANSLATOR.getTranslation("Project_write_Explanation") + "\n"
        + TRANSLATOR.getTranslation("Rag_Functions_List");

    optionPanel.add(new MultilineLabel(writeExplanation), gbc);

    gbc.gridy++;
    gbc.insets.top = 5;
    // The false flag selects the writing function list; the scroll pane variable is reused and
    // sized by the same rows-times-line-height rule.
    writingFunctions = new MultilineLabel(
        RAGFunctionsUtil.createRAGFunctionsEnumeration(toolsExecutor, false));
    writingFunctions.setLineWrap(false);
    scroll = OxygenUIComponentsFactory.createScrollPane(writingFunctions,
        ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

    fontHeight = scroll.getFontMetrics(scroll.getFont()).getHeight();
    int height2 = TEXTAREA_HEIGHT_IN_ROWS * fontHeight;
    scroll.setPreferredSize(new Dimension(scroll.getPreferredSize().width, height2));
    scroll.setMinimumSize(new Dimension(scroll.getMinimumSize().width, height2));

    optionPanel.add(scroll, gbc);


    gbc.gridx = 0;
    gbc.gridy++;
    gbc.weightx = 0;
    gbc.insets.left = 0;
    gbc.insets.top = 5;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = 1;
    // The sandbox checkbox sits in column 0 with its path text field spanning columns 1 and 2.
    projectRetrievalSandboxCheckbox = new JCheckBox(
        TRANSLATOR.getTranslation("Project_retrieval_sandbox") + ":");
    optionPanel.add(projectRetrievalSandboxCheckbox, gbc);

    gbc.gridx++;
    gbc.weightx = 1.0;
    gbc.gridwidth = 2;
    gbc.fill = GridBagConstraints.HORIZONTAL;

    gbc.insets.left = 5;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    retrievalSandboxTextField = OxygenUIComponentsFactory.createTextField();

    retrievalSandboxTextField.setToolTipText(TRANSLATOR.getTranslation("Project_retrieval_sandbox_tooltip"));

    optionPanel.add(retrievalSandboxTextField, gbc);

    // This listener enables the field from the checkbox selection alone, while
    // updateEnabledForLimitReadWriteAccess also requires the checkbox itself to be enabled.
    projectRetrievalSandboxCheckbox
    .addChangeListener(e -> retrievalSandboxTextField.setEnabled(projectRetrievalSandboxCheckbox.isSelected()));

    return optionPanel;
  }

  /**
   * Update the enabled state for all components that depend on the "enable project write" checkbox.
   */
  private void updateEnableProjectWriteDependentComponents() {
    // The writing list follows only this box's selection; the sandbox state is then recomputed
    // because writing is one of its two triggers.
    writingFunctions.setEnabled(enableProjectWrite.isSelected());
    updateEnabledForLimitReadWriteAccess();

  }

  /**
   * Update the enable state for all components that depend on the "enable external rag" checkbox.
   */
  private void updateExternalRAGCheckboxDependentComponents() {
    // Both external-source fields follow only this checkbox's selection, with no check of whether
    // the checkbox itself is enabled.
    webHelpFeedbackTokenTextField.setEnabled(enableExternalRAGCheckBox.isSelected());
    webHelpFeedbackDescriptionTextField.setEnabled(enableExternalRAGCheckBox.isSelected());
  }

  /**
   *  Updates the possibility for users to limit the content when the functions that require read and write 
   *  access from the project are enabled.
   */
  private void updateEnabledForLimitReadWriteAccess() {
    // A box counts only if it is both enabled and selected, so a checked box left disabled by the
    // master checkbox does not count. E.g. with writing checked and RAG unchecked, the sandbox
    // checkbox is enabled, and its field is enabled only if the sandbox box is also checked.
    boolean isProjectReadOrWriteEnabled = (enableProjectWrite.isEnabled()
        && enableProjectWrite.isSelected())
        || (enableRAGCheckBox.isEnabled() && enableRAGCheckBox.isSelected());
    projectRetrievalSandboxCheckbox.setEnabled(isProjectReadOrWriteEnabled);
    retrievalSandboxTextField
    .setEnabled(projectRetrievalSandboxCheckbox.isEnabled() && projectRetrievalSandboxCheckbox.isSelected());
  }

  /**
   * Updates the enable state for all components that depend on the "enable rag" checkbox.
   */
  private void updateEnableRAGCheckboxDependentComponents() {

    // Requiring the checkbox to be enabled keeps the dependents disabled when the master checkbox
    // has disabled a checked RAG box.
    boolean enabledStateOfComponents = enableRAGCheckBox.isEnabled() && enableRAGCheckBox.isSelected();

    ragFunctions.setEnabled(enabledStateOfComponents);
    limitContentTextField.setEnabled(enabledStateOfComponents);
    askConfirmationRAGCheckbox.setEnabled(enabledStateOfComponents);
    limitContentLabel.setEnabled(enabledStateOfComponents);

    updateEnabledForLimitReadWriteAccess();
  }

  /**
   * Init RAG options.
   */
  private void initOptions() {
    // If there is no storage, the components keep their construction state (unchecked boxes and
    // empty fields), yet the enabling updates at the end still run.
    WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
    if (optionsStorage != null) {

      // Each option is read with the same fallback that restoreDefaults applies: true for every
      // flag, 15000 for the limit, the two-variable sandbox list, and empty token and description.
      String enableProjectValue = optionsStorage.getOption(
          "oxygen.positron.plugin.enable.project.rag.for.chat.actions", Boolean.toString(true));
      // Boolean.parseBoolean treats any value other than "true", ignoring case, as false.
      enableRAGCheckBox.setSelected(Boolean.parseBoolean(enableProjectValue));

      String limitContentValue = optionsStorage.getOption("oxygen.positron.plugin.limit.content.rag",
          Integer.toString(15000));
      limitContentTextField.setText(limitContentValue);

      String sandboxValue = optionsStorage.getOption("oxygen.positron.plugin.retrieval.sandbox.rag",
          "${pdu}, ${rootMapDirURL}");
      retrievalSandboxTextField.setText(sandboxValue);

      String enableExternalRagValue = optionsStorage.getOption("oxygen.positron.plugin.enable.external.rag",
          Boolean.toString(true));
      enableExternalRAGCheckBox.setSelected(Boolean.parseBoolean(enableExternalRagValue));

      String token = optionsStorage.getOption("oxygen.positron.plugin.webhelp.token", "");
      webHelpFeedbackTokenTextField.setText(token);

      String description = optionsStorage.getOption("oxygen.positron.plugin.webhelp.site.description", "");
      webHelpFeedbackDescriptionTextField.setText(description);

      String enableWriteProject = optionsStorage.getOption("oxygen.positron.plugin.enable.project.write",
          Boolean.toString(true));
      enableProjectWrite.setSelected(Boolean.parseBoolean(enableWriteProject));

      String enableRAGPage = optionsStorage.getOption("oxygen.positron.plugin.enable.rag",
          Boolean.toString(true));
      enableFunctions.setSelected(Boolean.parseBoolean(enableRAGPage));
      
      String enableRAGSandbox = optionsStorage.getOption("oxygen.positron.plugin.enable.sandbox.rag",
          Boolean.toString(true));
      projectRetrievalSandboxCheckbox.setSelected(Boolean.parseBoolean(enableRAGSandbox));
      
      String askConfirmFunctions = optionsStorage.getOption("oxygen.positron.plugin.ask.confirmation.rag",
          Boolean.toString(true));
      askConfirmationRAGCheckbox.setSelected(Boolean.parseBoolean(askConfirmFunctions));
    }
    
    // These explicit calls are needed because setSelected fires change listeners only when the
    // selection really changes; e.g. a stored false on a fresh unchecked box fires nothing. The
    // master cascade runs last, so an unchecked master box disables everything.
    updateEnableRAGCheckboxDependentComponents();
    updateFunctionsDependentComponentsEnablingState();
  }

  /**
   * <p>
   * Updates the enabling state for all components that depend on the "Enable Oxygen functions" checkbox.
   * </p>
   */
  private void updateFunctionsDependentComponentsEnablingState() {
    // Null until createFunctionsDependentOptionsPanel's result is stored in init, and it stays
    // null when RAG is unavailable.
    if (functionsDependentOptionsPanel != null) {
      // Blanket enable or disable of every descendant; when enabling, the three calls below must
      // come afterwards to re-disable children whose controlling checkbox is unchecked, or the
      // blanket enable would leave them active.
      UIUtil.setAllDescendantsEnabled(functionsDependentOptionsPanel, enableFunctions.isSelected());
    
      if (enableFunctions.isSelected()) {
        updateEnableRAGCheckboxDependentComponents();
        updateEnableProjectWriteDependentComponents();
        updateExternalRAGCheckboxDependentComponents();
      }
    }
  }

  @Override
  public void apply(PluginWorkspace paramPluginWorkspace) {
    WSOptionsStorage optionsStorage = paramPluginWorkspace.getOptionsStorage();
    // Checked again so that apply never reads component fields that init left null.
    boolean isProjectSearchAPIAvailable = FunctionsAndRAGHelperProvider.getProjectRAGHelper().isRagAvailable();
    if (optionsStorage != null) {
      // The option components exist only when the RAG API is available
      if (isProjectSearchAPIAvailable) {
        optionsStorage.setOption("oxygen.positron.plugin.enable.project.rag.for.chat.actions",
            String.valueOf(enableRAGCheckBox.isSelected()));

        // Text fields are stored exactly as entered, and checkboxes as "true" or "false".
        optionsStorage.setOption("oxygen.positron.plugin.limit.content.rag", limitContentTextField.getText());
        optionsStorage.setOption("oxygen.positron.plugin.retrieval.sandbox.rag", retrievalSandboxTextField.getText());
        optionsStorage.setOption("oxygen.positron.plugin.webhelp.token", webHelpFeedbackTokenTextField.getText());
        optionsStorage.setOption("oxygen.positron.plugin.webhelp.site.description", webHelpFeedbackDescriptionTextField.getText());
        optionsStorage.setOption("oxygen.positron.plugin.enable.external.rag", String.valueOf(enableExternalRAGCheckBox.isSelected()));
        optionsStorage.setOption("oxygen.positron.plugin.enable.project.write", String.valueOf(enableProjectWrite.isSelected()));
        optionsStorage.setOption("oxygen.positron.plugin.ask.confirmation.rag", String.valueOf(askConfirmationRAGCheckbox.isSelected()));
        optionsStorage.setOption("oxygen.positron.plugin.enable.rag", String.valueOf(enableFunctions.isSelected()));
        optionsStorage.setOption("oxygen.positron.plugin.enable.sandbox.rag", String.valueOf(projectRetrievalSandboxCheckbox.isSelected()));
      }
    }

  }

  @Override
  public void restoreDefaults() {
    // enableFunctions is created together with all the other components, so null means none of
    // them exist and there is nothing to reset.
    if (enableFunctions == null) {
      return;
    }
    // Only the components are reset; nothing reaches storage until apply runs. Each setSelected
    // that changes a value fires that box's listener, so the enabled states follow.
    enableRAGCheckBox.setSelected(true);

    // These are the same values initOptions falls back to when an option is absent.
    limitContentTextField.setText(Integer.toString(15000));
    retrievalSandboxTextField.setText("${pdu}, ${rootMapDirURL}");

    enableExternalRAGCheckBox.setSelected(true);

    webHelpFeedbackTokenTextField.setText("");

    webHelpFeedbackDescriptionTextField.setText("");

    enableProjectWrite.setSelected(true);

    askConfirmationRAGCheckbox.setSelected(true);

    // If the master box was unchecked, this change re-enables the dependent panel and reapplies
    // the nested rules.
    enableFunctions.setSelected(true);
    
    projectRetrievalSandboxCheckbox.setSelected(true);

  }

  @Override
  public String getTitle() {
    // The page title comes from the translation table.
    return TRANSLATOR.getTranslation("RAG_Preference_Page");
  }

  @Override
  public String getKey() {
    // The key is taken from the shared info provider rather than defined on this page.
    return AIPositronInfoProvider.getInstance().getInfo().getRAGConfigurationPageKey();
  }

  @Override
  public String[] getProjectLevelOptionKeys() {
    // Lists the same ten keys that apply writes, so that the host can hold them as project-level
    // options.
    return new String[] {"oxygen.positron.plugin.enable.project.rag.for.chat.actions",
        "oxygen.positron.plugin.ask.confirmation.rag", "oxygen.positron.plugin.limit.content.rag", 
        "oxygen.positron.plugin.retrieval.sandbox.rag", "oxygen.positron.plugin.enable.external.rag", 
        "oxygen.positron.plugin.webhelp.token", "oxygen.positron.plugin.webhelp.site.description",
        "oxygen.positron.plugin.enable.project.write", "oxygen.positron.plugin.enable.rag",
        "oxygen.positron.plugin.enable.sandbox.rag"};
  }

  @Override
  public String getHelpPageURL() {
    // Returns the same help URL that the RAG checkbox tooltip links to.
    return RAGConfigurationPage.HELP_PAGE_URL;
  }
}
