/*
 * Builds and backs a preferences page that edits four plugin options: a free-text context prompt,
 * the path of an additional context file, a switch that enables the features and a switch for
 * automatic validation of AI content. The workspace calls init to build the Swing panel, and init
 * then fills the controls from the options storage through loadPageState. apply writes the
 * controls back under the same four keys, and restoreDefaults resets only the controls. When a
 * direct connection is in use and no enterprise license covers it, a license row with a note and a
 * configure button is placed above the other controls.
 */
package com.valtevik.positron.plugin.preferences;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.AIPositronInfoProvider;
import com.valtevik.positron.plugin.license.DirectConnectionLicenseManager;
import com.valtevik.positron.plugin.ui.TextAreaWithPlaceHolder;
import com.valtevik.positron.plugin.util.DirectConnectionHelper;
import com.valtevik.positron.plugin.util.IconsLoader;
import com.valtevik.positron.plugin.util.UIUtil;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import ro.sync.exml.plugin.option.OptionPagePluginExtension;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;
import ro.sync.exml.workspace.api.standalone.ui.TextField;

/**
 * Options page extension.
 */
public class PositronOptionPageExtension extends OptionPagePluginExtension {
  
  /**
   * The translator.
   */
  private static final Translator TRANSLATOR = Translator.getInstance();

  
  /**
   * Default width for text fields in the preferences dialog.
   */
  public static final int TEXT_FIELD_DEFAULT_WIDTH_LIMIT = 200;

  /**
   * The context info text area.
   */
  private JTextArea contextInfoInputField;
  

  /**
   * Enable Positron.
   */
  private JCheckBox enablePositronFeaturesCheckBox;

  /**
   * The additional context file field.
   */
  private TextField additionalContextFileField;
  
  /**
   * Auto-validate AI content check box
   */
  private JCheckBox autoValidateAIContentCheckBox;

  /**
   * The direct connection manual's page URL.
   */
  private static final String DIRECT_CONNECTION_EXPLANATION_LINK =
      "https://docs.example/help/enterprise-connection.html";
  
  
  /**
   * Lays out rows top to bottom in one GridBagLayout, reusing a single constraints object whose
   * fields carry over from row to row, so each row sets only what differs from the row before.
   */
  @Override
  public JComponent init(PluginWorkspace pluginWorkspace) {
    
    Translator translator = Translator.getInstance();
    
    JPanel optionPanel = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    // The license row appears only for a direct connection that the enterprise license does not
    // cover. Otherwise the enable check box becomes the first row.
    if (DirectConnectionHelper.isDirectConnection()
        && !DirectConnectionLicenseManager.getInstance().isCoveredByOxygenEnterpriseLicense()) {
      // A license for direct connection should be shown.
      gbc.gridx = 0;
      gbc.weightx = 1.0;
      // gridy starts as GridBagConstraints.RELATIVE (-1), so adding 1 puts the license row at 0.
      // The check box then lands on row 1, or on row 0 when this block is skipped.
      gbc.gridy += 1;
      gbc.gridwidth = 3;
      gbc.insets.bottom = 15;
      gbc.fill = GridBagConstraints.HORIZONTAL;

      gbc.insets.left = 0;
      gbc.anchor = GridBagConstraints.WEST;
      optionPanel.add(createDirectConnectionLicensePanel(), gbc);
      // The insets object persists between add calls, and GridBagLayout copies the constraints
      // when each component is added. Without this reset every later row would keep the 15-pixel
      // bottom gap.
      gbc.insets.bottom = 0;
    }
    
    enablePositronFeaturesCheckBox = new JCheckBox(translator.getTranslation("Positron_Enable_Checkbox"));
    enablePositronFeaturesCheckBox.setToolTipText(translator.getTranslation("Positron_Enable_Checkbox_Tooltip"));
    gbc.gridx = 0;
    gbc.gridy += 1;
    gbc.anchor = GridBagConstraints.WEST;
    // A width of 3 spans the label, field and browse-button columns that the additional-context
    // row creates further down.
    gbc.gridwidth = 3;
    gbc.weighty = 0.0;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    optionPanel.add(enablePositronFeaturesCheckBox, gbc);

    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridy += 1;
    gbc.insets.top = 10;
    gbc.insets.left = 0;
    // A panel that shows the "Context" label and the button to be clicked to show more info
    JPanel contextAndInfo = new JPanel(new FlowLayout(FlowLayout.LEFT));
    contextAndInfo.add(new JLabel(translator.getTranslation("Context_prompt") + ":"));
    
    // The same text serves as the info button's action name, the text area's placeholder and its
    // tooltip, so the example appears in all three places.
    String contextDescription = TRANSLATOR.getTranslation("Context_Info_Label")
        + "\n\nE.g.:\n" + 
        "# Project context\n" + 
        "The current DITA XML project contains technical documentation for repairing wind turbines.\n" + 
        "\n" + 
        "# Audience\n" + 
        "Our clients are technicians and their understanding of English may vary.\n" + 
        "\n" + 
        "# Style guide\n" + 
        "\n" + 
        "There is a set of company specific Style Guide rules which are important to follow when rewriting or creating new content, the most important rules are mentioned below:\n" + 
        "\n" + 
        "- Never use a metaphor, simile, or other figure of speech.\n" + 
        "- Never use a long word where a short one will do.\n" + 
        "- Keep sentences short. If it is possible to cut a word out, always cut it out.\n" + 
        "- Never use the passive where you can use the active.";
    JButton linkButon = OxygenUIComponentsFactory.createToolbarButton(
        new AbstractAction(
        contextDescription,
        IconsLoader.loadIcon("/images/Info12.png")) {
          @Override
          public void actionPerformed(ActionEvent e) {
            // The dialog shows only the translated label, without the example text appended above.
            PluginWorkspaceProvider.getPluginWorkspace().showInformationMessage(
                TRANSLATOR.getTranslation("Context_Info_Label"));
          }
        }, false);
    linkButon.setMargin(new Insets(1, 1, 1, 1));
    contextAndInfo.add(linkButon);
    optionPanel.add(contextAndInfo, gbc);

    // The description text area.
    contextInfoInputField = new TextAreaWithPlaceHolder(contextDescription);
    contextInfoInputField.setLineWrap(true);
    contextInfoInputField.setWrapStyleWord(true);
    // The placeholder text is shown only while the area holds no text, so the example disappears
    // once the user or loadPageState sets content.
    contextInfoInputField.setToolTipText(contextDescription);
    gbc.insets.left = 5;
    gbc.insets.top = 0;
    gbc.gridy += 1;
    // A vertical weight of 1 gives this row all extra height when the page grows. It is reset to 0
    // on the next row so the other rows keep their natural size.
    gbc.weighty = 1.0;
    gbc.fill = GridBagConstraints.BOTH;
    JScrollPane contextInfoScrollPane = UIUtil.createScrollPane(
        contextInfoInputField, 20, 30);
    // Keeps the computed width but raises the height to at least 60 pixels. For example, a
    // preferred height of 40 becomes 60, while 120 stays 120.
    contextInfoScrollPane.setPreferredSize(
        new Dimension(
            contextInfoScrollPane.getPreferredSize().width,
            Math.max(60, contextInfoScrollPane.getPreferredSize().height)));
    optionPanel.add(contextInfoScrollPane, gbc);

    gbc.gridx = 0;
    gbc.gridy++;
    // This row splits into three single cells: the label in column 0, the field in column 1 and
    // the browse button in column 2.
    gbc.gridwidth = 1;
    gbc.weightx = 0.0;
    gbc.weighty = 0.0;
    gbc.insets.left = 5;
    gbc.insets.top = 5;
    optionPanel.add(
        new JLabel(
            Translator.getInstance().getTranslation("Additional_context_file") + ":"),
        gbc);

    gbc.gridx++;
    // Only the text field takes a horizontal weight, so extra width goes to it and not to the
    // label or the button.
    gbc.weightx = 1.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    additionalContextFileField = OxygenUIComponentsFactory.createTextField();
    additionalContextFileField.setWidthLimit(TEXT_FIELD_DEFAULT_WIDTH_LIMIT);
    additionalContextFileField.setToolTipText(
        Translator.getInstance().getTranslation("Additional_context_file_info"));
    optionPanel.add(additionalContextFileField, gbc);

    gbc.gridx++;
    gbc.weightx = 0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets.left = 5;
    optionPanel.add(UIUtil.createBrowseForDirOrFileButton(additionalContextFileField, false), gbc);
    
    autoValidateAIContentCheckBox = new JCheckBox(TRANSLATOR.getTranslation("Auto_Validate_AI_Content"));
    autoValidateAIContentCheckBox.setToolTipText(TRANSLATOR.getTranslation("Auto_Validate_AI_Content_Tooltip"));
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.gridwidth = 3;
    gbc.weightx = 1.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    // The 10-pixel top gap separates the check box from the file row. The left inset of 5 is still
    // carried over from the rows above.
    gbc.insets.top = 10;
    optionPanel.add(autoValidateAIContentCheckBox, gbc);

    // Must run after every control is created, because loadPageState writes into all four fields
    // and would hit a null reference if any were still unset.
    loadPageState(pluginWorkspace);

    return optionPanel;
  }

  /**
   * Creates the panel to configure the direct connection license.
   * 
   * @return The panel to configure direct connection license.
   */
  private JPanel createDirectConnectionLicensePanel() {
    GridBagConstraints constr = new GridBagConstraints();
    JPanel sgnPanel = new JPanel(new GridBagLayout());
    // Validity is read once here to choose the starting caption and message. After that, the
    // listener below keeps both up to date.
    boolean isValidLicense = DirectConnectionHelper.isLicenseForDirectConnectionValid();
    
    NoteAndLinkButtonPanel directConnectionLicenseExplanation = 
        new NoteAndLinkButtonPanel(DIRECT_CONNECTION_EXPLANATION_LINK);
    JButton configureDirectConnectionLicenseBtn = 
        OxygenUIComponentsFactory.createButton(
            new AbstractAction(
            TRANSLATOR.getTranslation(isValidLicense ? "Update_license_key_sentence_cap" : "Configure_license_key_sentence_cap") + "...") {
          @Override
          public void actionPerformed(ActionEvent e) {
            DirectConnectionLicenseManager.getInstance().askForLicense();
          }
        });
    
    // Runs whenever the license state changes and switches the note message and the button caption
    // together, so the two always describe the same state.
    DirectConnectionLicenseManager.getInstance().addDirectConnectionLicenseListener(() -> {
      if (DirectConnectionHelper.isLicenseForDirectConnectionValid()) {
        directConnectionLicenseExplanation.setMessageTag("Valid_License_Key_Info");
        configureDirectConnectionLicenseBtn.setText(
            TRANSLATOR.getTranslation("Update_license_key_sentence_cap") + "...");
      } else {
        configureDirectConnectionLicenseBtn.setText(
            TRANSLATOR.getTranslation("Configure_license_key_sentence_cap") + "...");
        directConnectionLicenseExplanation.setMessageTag("Direct_Connection_Using_Info");
      }
    });
    
    // gridx also starts at RELATIVE (-1), so the increments place the note in column 0, the button
    // in column 1 and the filler in column 2.
    constr.gridx++;
    constr.gridwidth = 1;
    constr.insets.left = 0;
    constr.anchor = GridBagConstraints.WEST;
    constr.fill = GridBagConstraints.NONE;
    constr.weightx = 0;
    directConnectionLicenseExplanation.setMessageTag(isValidLicense ? "Valid_License_Key_Info" : "Direct_Connection_Using_Info");
    sgnPanel.add(directConnectionLicenseExplanation, constr);
    constr.gridx++;
    constr.weightx = 0;
    constr.gridwidth = 1;
    constr.anchor = GridBagConstraints.EAST;
    constr.fill = GridBagConstraints.NONE;
    sgnPanel.add(configureDirectConnectionLicenseBtn, constr);
    constr.gridx++;
    // The empty filler panel absorbs all remaining width, which keeps the note and the button
    // packed to the left.
    constr.weightx = 1;
    constr.fill = GridBagConstraints.HORIZONTAL;
    sgnPanel.add(new JPanel(), constr);
    
    return sgnPanel;    
  }

  @Override
  public void apply(PluginWorkspace pluginWorkspace) {
    // If the workspace has no options storage, nothing is saved and the edits are lost silently.
    WSOptionsStorage optionsStorage = pluginWorkspace.getOptionsStorage();
    if(optionsStorage != null) {        
      optionsStorage.setOption(
          "oxygen.positron.plugin.context.info",
          contextInfoInputField.getText());
      
      optionsStorage.setOption(
          "oxygen.positron.plugin.additional.context.file", 
          additionalContextFileField.getText());

      // Booleans are stored as the strings "true" or "false", which Boolean.parseBoolean in
      // loadPageState reads back.
      optionsStorage.setOption(
          "oxygen.positron.plugin.enable.positron",
          String.valueOf(enablePositronFeaturesCheckBox.isSelected()));
      
      optionsStorage.setOption(
          "oxygen.positron.plugin.auto.validate.ai.content", 
          String.valueOf(autoValidateAIContentCheckBox.isSelected()));
    }
  }

  /**
   * Load the page state from the workspace options.
   * 
   * @param pluginWorkspace The workspace.
   */
  private void loadPageState(PluginWorkspace pluginWorkspace) {
    // A missing option falls back to an empty prompt, the default context-file path and both check
    // boxes selected. These are the same values restoreDefaults uses.
    WSOptionsStorage optionsStorage = pluginWorkspace.getOptionsStorage();
    if(optionsStorage != null) {
      contextInfoInputField.setText(
          optionsStorage.getOption("oxygen.positron.plugin.context.info", ""));
      // Moves the caret to the start so that long saved text is shown from its first line instead
      // of being scrolled to the end.
      contextInfoInputField.setCaretPosition(0);

      additionalContextFileField.setText(
          optionsStorage.getOption(
              "oxygen.positron.plugin.additional.context.file",
              "${pd}/positron-ai-actions/ai-context.md"));

      // Defaults to selected when the option is absent. Any stored value other than "true"
      // (ignoring case) reads as unselected.
      enablePositronFeaturesCheckBox.setSelected(
          Boolean.parseBoolean(optionsStorage.getOption(
              "oxygen.positron.plugin.enable.positron",
              String.valueOf(Boolean.TRUE))));

      autoValidateAIContentCheckBox.setSelected(
          Boolean.parseBoolean(optionsStorage.getOption(
              "oxygen.positron.plugin.auto.validate.ai.content",
              String.valueOf(Boolean.TRUE))));
    }
  }

  @Override
  public void restoreDefaults() {
    // Changes only the controls. The storage keeps its old values until apply runs, so cancelling
    // the dialog after this leaves the saved options unchanged.
    contextInfoInputField.setText("");

    additionalContextFileField.setText(
        "${pd}/positron-ai-actions/ai-context.md");

    enablePositronFeaturesCheckBox.setSelected(true);

    autoValidateAIContentCheckBox.setSelected(true);
  }

  @Override
  public String getTitle() {
    // A fixed title, not passed through the translator as the other labels on the page are.
    return "Oxygen AI Positron Assistant";
  }

  @Override
  public String[] getProjectLevelOptionKeys() {
    // These are the same four keys that apply and loadPageState use. Renaming a key in one place
    // without the others would break how the page's options are saved and read back as
    // project-level options.
    return new String[] {
        "oxygen.positron.plugin.additional.context.file",
        "oxygen.positron.plugin.context.info",
        "oxygen.positron.plugin.enable.positron",
        "oxygen.positron.plugin.auto.validate.ai.content"
    };
  }

  @Override
  public String getKey() {
    // The page key comes from the shared info provider instead of a constant in this class.
    return AIPositronInfoProvider.getInstance().getInfo().getPreferencesPageKey();
  }
  
  @Override
  public String getHelpPageURL() {
    // The connection mode is checked on every call, so the help page can change if the mode
    // changes while the plugin is running.
    return DirectConnectionHelper.isDirectConnection() 
        ? "https://docs.example/help/enterprise-preferences.html"   
        : "https://docs.example/help/preferences.html"
        ;
  }
}
