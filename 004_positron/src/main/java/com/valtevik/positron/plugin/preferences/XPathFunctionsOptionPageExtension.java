/*
 * Builds a preferences page for the XPath AI functions: a master enable checkbox, a checkbox to
 * cache and reuse responses, a cache size spinner with a clear-cache button, and a checkbox with a
 * spinner for notifying after a number of requests. init lays the rows out through
 * addAdditionalFunctionsSection, which shares one GridBagConstraints whose gridy grows by one per
 * row, then adds a filler panel and calls loadPageState. The dependent controls are enabled only
 * while the master checkbox is selected, and loadPageState also requires the notify checkbox for
 * the request spinner. apply writes five options as strings and pushes the new cache limit to
 * FunctionsPromptToResponsePO; restoreDefaults changes only the controls.
 */
package com.valtevik.positron.plugin.preferences;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.functions.FunctionsPromptToResponsePO;
import com.valtevik.positron.functions.SaxonAIFunctionExecutor;
import com.valtevik.positron.plugin.util.UIUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import ro.sync.basic.util.NumberParserUtil;
import ro.sync.exml.plugin.option.OptionPagePluginExtension;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

public class XPathFunctionsOptionPageExtension extends OptionPagePluginExtension{
  /**
   * Translator.
   */
  private static final Translator TRANSLATOR = Translator.getInstance();
  /**
   * A checkbox used to position components.
   */
  private static final JCheckBox DUMMY_CHECKBOX= new JCheckBox();
  /**
   * The width of the CheckBox.
   */
  private static final int JCHECKBOX_WIDTH = DUMMY_CHECKBOX.getPreferredSize().width;
  /**
   * Text's field width limit.
   */
  public static final int TEXT_FIELD_DEFAULT_WIDTH_LIMIT = 200;
  /**
   * Enable or disable XPath functions. 
   */
  private JCheckBox enableXPathFunctionsCheckBox;
  /**
   * Enable the cache for the AI functions result.
   */
  private JCheckBox cacheFunctionsReponseCheckBox;
  /**
   * The cache size spinner. 
   */
  private JSpinner cacheSizeSpinner;
  /**
   * The label of the cache size spinner.
   */
  private JLabel cacheSizeLabel;
  /**
   * Notify the user after the requests number was reached.
   */
  private JCheckBox notifyAboutRequestsNumberCheckBox;
  /**
   * Spinner with the maximum requests number before notifying the user.
   */
  private JSpinner requestsNumberToNotifySpinner;

  /**
   * This method is called by Oxygen to retrieve the option component that is shown in the preferences
   * @return a JPanel containing current options
   */
  public JComponent init(PluginWorkspace pluginWorkspace) {
    JPanel optionPanel = new JPanel(new GridBagLayout());
    
    GridBagConstraints gbc = new GridBagConstraints();
    // gbc starts at gridy 0 and the section's first gridy++ runs before adding, so the first row
    // sits at gridy 1 and each later row one below.
    addAdditionalFunctionsSection(optionPanel, gbc);
    
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.weightx = 1d;
    gbc.weighty = 0.85;
    gbc.gridwidth = 3;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.insets = UIUtil.getNoInsets();
    // Filler panel in the last row spanning all three columns; its weighty of 0.85 takes the spare
    // vertical space so the option rows stay at the top.
    optionPanel.add(new JPanel(), gbc);
    
    // Must run after the section is built, because it sets and enables every control created
    // there.
    loadPageState(pluginWorkspace);
    
    return optionPanel;
  }  
  
  /**
   * Add the section with additional configuration options.
   * 
   * @param mainPanel The main option panel.
   * @param gbc The components constraints.
   */
  private void addAdditionalFunctionsSection(JPanel mainPanel, GridBagConstraints gbc) {
    // Enable XPath functions.
    gbc.gridx = 0;
    gbc.gridy++;
    // The master checkbox row spans all three columns.
    gbc.gridwidth = 3;
    gbc.weightx = 1;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = UIUtil.getNoInsets();
    gbc.fill = GridBagConstraints.NONE;
    enableXPathFunctionsCheckBox = new JCheckBox(TRANSLATOR.getTranslation("Enable_XPath_functions")); 
    mainPanel.add(enableXPathFunctionsCheckBox, gbc);
    
    // Cache AI functions result.
    gbc.gridy++;
    // Indent equals checkbox width minus its left inset; with a width of 20 and an inset of 2 the
    // cache checkbox starts 18 pixels in, under the master checkbox text.
    gbc.insets.left = JCHECKBOX_WIDTH - DUMMY_CHECKBOX.getInsets().left;
    cacheFunctionsReponseCheckBox = new JCheckBox(TRANSLATOR.getTranslation("Cache_responses_and_reuse_them")); 
    mainPanel.add(cacheFunctionsReponseCheckBox, gbc);
    
    // Cache size and clear cache.
    gbc.gridy++;
    gbc.gridwidth = 1;
    // Adds one more checkbox width for a deeper indent; with the numbers above the label starts at
    // 38.
    gbc.insets.left += JCHECKBOX_WIDTH;
    gbc.weightx = 0;
    cacheSizeLabel = new JLabel(TRANSLATOR.getTranslation("Cache_size") + ":");
    mainPanel.add(cacheSizeLabel, gbc);
    // The label takes column 0 alone; the spinner panel takes columns 1 and 2.
    gbc.gridx++;
    
    // Create a panel with the spinner and the clear cache button.
    gbc.gridwidth = 2;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.insets.left = 5;
    JPanel spinnerAndCacheReset = new JPanel(new GridBagLayout());
    mainPanel.add(spinnerAndCacheReset, gbc);
    try {
      // Range 0 to 100000 in steps of 100, starting at the parsed default of 500.
      cacheSizeSpinner = new JSpinner(new SpinnerNumberModel(NumberParserUtil.parseInt(XPathFunctionsConstants.DEFAULT_CACHE_SIZE), 0, 100000, 100));
    } catch (ro.sync.basic.util.NumberFormatException e1) {}
    // Height is cut to the minimum height to keep the spinner compact, while the width stays
    // preferred.
    cacheSizeSpinner.setPreferredSize(new Dimension(cacheSizeSpinner.getPreferredSize().width, cacheSizeSpinner.getMinimumSize().height));
    GridBagConstraints constrInner = new GridBagConstraints();
    constrInner.gridx = 0;
    constrInner.gridy = 0;
    // Inner layout: the spinner stretches horizontally and the button keeps its natural size, 5
    // pixels to its right.
    constrInner.weightx = 1;
    constrInner.fill = GridBagConstraints.HORIZONTAL;
    spinnerAndCacheReset.add(cacheSizeSpinner, constrInner);
    
    // The cache reset button.
    JButton clearCacheButton = OxygenUIComponentsFactory.createButton(new AbstractAction(TRANSLATOR.getTranslation("Clear_cache")){
      @Override
      public void actionPerformed(ActionEvent e) {
        // Clear the cache.
        WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();
        // Takes effect at once, not on apply: the stored persistent cache object is replaced by a
        // freshly constructed one and the in-memory cache of SaxonAIFunctionExecutor is cleared.
        optionsStorage.setPersistentObjectOption("oxygen.positron.plugin.functions.cache.encrypted", new FunctionsPromptToResponsePO());
        SaxonAIFunctionExecutor.getFunctionsCache().clearCache();
      }
    });
    constrInner.gridx++;
    constrInner.weightx = 0;
    constrInner.fill = GridBagConstraints.NONE;
    constrInner.insets.left = 5;
    spinnerAndCacheReset.add(clearCacheButton, constrInner);
    
    // Notify option.
    gbc.gridx = 0;
    // Notify row returns to column 0 spanning two columns, with the same one-level indent as the
    // cache checkbox and 5 pixels of space above.
    gbc.gridy++;
    gbc.gridwidth = 2;
    gbc.insets.left = JCHECKBOX_WIDTH - DUMMY_CHECKBOX.getInsets().left;
    gbc.insets.top = 5;
    gbc.weightx = 0;
    gbc.fill = GridBagConstraints.NONE;
    notifyAboutRequestsNumberCheckBox = new JCheckBox(TRANSLATOR.getTranslation("Notify_when_requests_exceed")); 
    mainPanel.add(notifyAboutRequestsNumberCheckBox, gbc);

    // Add the requests number spinner.
    gbc.gridx = gbc.gridx + 2;
    gbc.gridwidth = 1;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.insets.left = 5;
    try {
      requestsNumberToNotifySpinner = new JSpinner(new SpinnerNumberModel(
          NumberParserUtil.parseInt(XPathFunctionsConstants.DEFAULT_REQUESTS_NUMBER_TO_NOTIFY), 0, 100000, 100));
    } catch (ro.sync.basic.util.NumberFormatException e1) {}
    requestsNumberToNotifySpinner.setPreferredSize(new Dimension(requestsNumberToNotifySpinner.getPreferredSize().width, 
        requestsNumberToNotifySpinner.getMinimumSize().height));
    mainPanel.add(requestsNumberToNotifySpinner, gbc);
    
    // Disable / enable notify spinner.
    notifyAboutRequestsNumberCheckBox.addActionListener(e -> {
      JCheckBox cb = (JCheckBox) e.getSource();
      requestsNumberToNotifySpinner.setEnabled(cb.isSelected());
    });

    // Disable / enable controls when the XPath functions checkbox is checked.
    String warningMessage = "\n" + TRANSLATOR.getTranslation("XPath_functions_enabling_warning");
    enableXPathFunctionsCheckBox.addActionListener(e -> {
      JCheckBox cb = (JCheckBox) e.getSource();
      // The warning appears only when the user selects the box, not when clearing it.
      if(cb.isSelected()){
        PluginWorkspaceProvider.getPluginWorkspace().showWarningMessage(warningMessage);
      }
      cacheFunctionsReponseCheckBox.setEnabled(cb.isSelected());
      cacheSizeSpinner.setEnabled(cb.isSelected());
      cacheSizeLabel.setEnabled(cb.isSelected());
      notifyAboutRequestsNumberCheckBox.setEnabled(cb.isSelected());
      requestsNumberToNotifySpinner.setEnabled(cb.isSelected());
    });
  }

  @Override
  public void apply(PluginWorkspace pluginWorkspace) {
    WSOptionsStorage optionsStorage = pluginWorkspace.getOptionsStorage();
    // Nothing is written without options storage; booleans are stored as "true" or "false" and
    // spinner values as their number text, such as "500".
    if (optionsStorage != null) {
      optionsStorage.setOption(
          "oxygen.positron.plugin.enable.xpath.functions", 
          String.valueOf(enableXPathFunctionsCheckBox.isSelected())
          );
      
      optionsStorage.setOption(
          "oxygen.positron.plugin.cache.functions.response", 
          String.valueOf(cacheFunctionsReponseCheckBox.isSelected())
          );
      
      optionsStorage.setOption(
          "oxygen.positron.plugin.functions.cache.size", 
          String.valueOf(cacheSizeSpinner.getValue())
          );
      
      optionsStorage.setOption(
        "oxygen.positron.plugin.notify.about.requests.number", 
          String.valueOf(notifyAboutRequestsNumberCheckBox.isSelected())
        );
      
      optionsStorage.setOption(
        "oxygen.positron.plugin.requests.number.to.notify", 
          String.valueOf(requestsNumberToNotifySpinner.getValue())
        );
      
      try {
        // Parses the spinner value back from its text and applies it to
        // FunctionsPromptToResponsePO immediately, after the option itself has been stored.
        FunctionsPromptToResponsePO.setMaxCacheSize(
            NumberParserUtil.parseInt(cacheSizeSpinner.getValue().toString()));
      } catch (ro.sync.basic.util.NumberFormatException e) {}
    }
  }
  
  private void loadPageState(PluginWorkspace pluginWorkspace) {
    WSOptionsStorage optionsStorage = pluginWorkspace.getOptionsStorage();
    if (optionsStorage != null) {
      // Missing keys default to "true"; parseBoolean treats anything other than "true" in any
      // letter case as false.
      boolean enableFunctions = Boolean.parseBoolean(optionsStorage.getOption("oxygen.positron.plugin.enable.xpath.functions", String.valueOf(Boolean.TRUE)));
      enableXPathFunctionsCheckBox.setSelected(enableFunctions);
      cacheFunctionsReponseCheckBox.setSelected(Boolean.parseBoolean(optionsStorage.getOption("oxygen.positron.plugin.cache.functions.response", String.valueOf(Boolean.TRUE))));
      try {
        // Both spinners share one try, so if the cache size text fails to parse, the request count
        // line is skipped and both spinners keep their current values.
        cacheSizeSpinner.setValue(NumberParserUtil.parseInt(optionsStorage.getOption("oxygen.positron.plugin.functions.cache.size", XPathFunctionsConstants.DEFAULT_CACHE_SIZE)));
        requestsNumberToNotifySpinner.setValue(NumberParserUtil.parseInt(optionsStorage.getOption("oxygen.positron.plugin.requests.number.to.notify", XPathFunctionsConstants.DEFAULT_REQUESTS_NUMBER_TO_NOTIFY)));
      } catch (ro.sync.basic.util.NumberFormatException e) {}
      notifyAboutRequestsNumberCheckBox.setSelected(
          Boolean.parseBoolean(
              optionsStorage.getOption(
                  "oxygen.positron.plugin.notify.about.requests.number", 
                  String.valueOf(Boolean.TRUE)
                  )
          )
       );
      
      // Enable / disable poperly the controls.
      cacheFunctionsReponseCheckBox.setEnabled(enableFunctions);
      cacheSizeSpinner.setEnabled(enableFunctions);
      cacheSizeLabel.setEnabled(enableFunctions);
      notifyAboutRequestsNumberCheckBox.setEnabled(enableFunctions);
      // Unlike the master listener, this spinner needs both the master box and the notify box to
      // be selected.
      requestsNumberToNotifySpinner.setEnabled(enableFunctions && notifyAboutRequestsNumberCheckBox.isSelected());
    }
  }
  
  @Override
  public void restoreDefaults() {
    // setSelected fires no action event, so the enabling warning is not shown and the enabled
    // state of the dependent controls is set explicitly below.
    enableXPathFunctionsCheckBox.setSelected(true);
    cacheFunctionsReponseCheckBox.setSelected(true);
    try {
      cacheSizeSpinner.setValue(NumberParserUtil.parseInt((XPathFunctionsConstants.DEFAULT_CACHE_SIZE)));
      // Shares the try with the cache size line, so a parse failure there also skips this reset.
      requestsNumberToNotifySpinner.setValue(NumberParserUtil.parseInt(XPathFunctionsConstants.DEFAULT_REQUESTS_NUMBER_TO_NOTIFY));
    } catch (ro.sync.basic.util.NumberFormatException e) {}
    notifyAboutRequestsNumberCheckBox.setSelected(true);
    cacheFunctionsReponseCheckBox.setEnabled(true);
    cacheSizeSpinner.setEnabled(true);
    cacheSizeLabel.setEnabled(true);
    notifyAboutRequestsNumberCheckBox.setEnabled(true);
    requestsNumberToNotifySpinner.setEnabled(true);
  }
  
  @Override
  public String getTitle() {
    // Translated page title shown by the host preferences dialog.
    return Translator.getInstance().getTranslation("XPath_Functions");
  }
  
  @Override
  public String getKey() {
    // Fixed identifier for this page, distinct from the saved memories page key.
    return "xpath_functions_preferences_page";
  }
  
  @Override
  public String getHelpPageURL() {
    return "https://help.example/addons/preferences.html#xpath-functions";
  }
}
