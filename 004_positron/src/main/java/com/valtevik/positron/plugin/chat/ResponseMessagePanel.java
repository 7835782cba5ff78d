package com.valtevik.positron.plugin.chat;

import com.valtevik.positron.api.connector.AIConnector;
import com.valtevik.positron.core.engines.EnginesManagerProvider;
import com.valtevik.positron.core.engines.IEnginesManager;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.tools.ToolsSessionManager;
import com.valtevik.positron.core.tools.internal.ToolsDocumentsChangesManager;
import com.valtevik.positron.core.util.OpenAIModelUtil;
import com.valtevik.positron.functions.ToolsDocumentsChangesManagerBase;
import com.valtevik.positron.plugin.chat.actions.BranchNavigator;
import com.valtevik.positron.plugin.chat.actions.ChatMessageNavigationWidget;
import com.valtevik.positron.plugin.ui.LinkLabel;
import com.valtevik.positron.plugin.ui.ThemeColorProvider;
import com.valtevik.positron.plugin.util.DirectConnectionHelper;
import com.valtevik.positron.plugin.util.IconsLoader;
import com.valtevik.positron.utilities.AIProviderConstants;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.JToggleButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * (Response) message shown from the AI Assistant.
 */
public class ResponseMessagePanel extends JPanel {

  /**
   * The translator
   */
  private static final Translator TRANSLATOR = Translator.getInstance();

  /**
   * Label showing the progress indicator.
   */
  private JLabel progressLabel;

  /**
   * Button that toggles the Author/Text view output
   */
  private JToggleButton authorModeButton;
  
  /**
   * Component that renders the currently streamed response form the chat model.
   */
  private final ResponseMessageComponent responseComponent;
  
  /**
   * Navigation widget used to show the model versions
   */
  private ChatMessageNavigationWidget chatMessageNavigationWidget;

  /**
   * Branch navigator
   */
  private BranchNavigator branchNavigator;
  
  /**
   * Label used to show the model name.
   */
  private JLabel roleLabel;

  /**
   * Panel shown for the detected changed files.
   */
  private JPanel filesChangesActionsPanel;

  /**
   * Tools ids
   */
  private List<String> toolsIds = new ArrayList<>();

  /**
   * Grid bag constraints
   */
  private GridBagConstraints gbc;

  /**
   * Panel used to display the function calls
   */
  private FunctionCallsAndDetailsPanel functionCallsPane = new FunctionCallsAndDetailsPanel();
  /**
   * <code>true</code> if an AI Assistant action has an imposed model configured in the XML options.
   */
  private boolean invokedActionHasImposedModel;

  /**
   * Used to keep the chat scrolled (when necessary) as new UI components are added.
   */
  private ChatScrollUpdater scrollUpdater;

  
  /**
   * Constructor with (optional) response.
   * 
   * @param optionalModelResponse                     Optional model response.
   * @param isConsecutiveResponse                     <code>true</code> if this is a consecutive response message.
   * @param invokedActionHasImposedModelFromXmlOption <code>true</code> if an AI Assistant action has an imposed model
   *                                                  configured in the XML options.
   * @param scrollUpdater A component that allows scrolling the chat contaiining this panel, eventually to show the latest added message.        
   */
  public ResponseMessagePanel(
      Optional<String> optionalModelResponse,
      boolean isConsecutiveResponse,
      boolean invokedActionHasImposedModelFromXmlOption, 
      ChatScrollUpdater scrollUpdater) {
    this.invokedActionHasImposedModel = invokedActionHasImposedModelFromXmlOption;
    this.scrollUpdater = scrollUpdater;
    
    setLayout(new GridBagLayout());
    setOpaque(false);

    // The navigator is read lazily through the supplier, because it is still null here and is only
    // assigned later through setBranchNavigator.
    chatMessageNavigationWidget = new ChatMessageNavigationWidget(() -> branchNavigator);
    
    String assistentLabelText = getAssistantMessage(optionalModelResponse);

    // Model name label.
    roleLabel = new JLabel(assistentLabelText);
    // Kept as a field so addOrUpdateFilesChangesActionsPanel can continue from the last row used
    // here and append the changes panel below the function calls.
    gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(0, 5, 0, 5);
    // GridBagLayout stores a copy of the constraints, so later edits to gbc do not move components
    // that were already added.
    add(roleLabel, gbc);
    roleLabel.setOpaque(true);
    roleLabel.setBackground(ThemeColorProvider.getInstance().getMeCardBackgroundColor());
    
    // If the message has a model avatar (because it is not a consecutive message)
    // then enable the name too.
    roleLabel.setVisible(!isConsecutiveResponse);
    
    // A toggle button used to show message in Author mode / View mode if the message appears to originate
    // from an Author action.
    authorModeButton = OxygenUIComponentsFactory.createToolbarToggleButton(new AbstractAction(
        null, IconsLoader.loadIcon("/images/AuthorVisualToggle16.png")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        switchVisualModes();
      }
    }, false);
    authorModeButton.setToolTipText(TRANSLATOR.getTranslation("Render_response_author_mode_tooltip"));
    // Hidden until actionFinished finds that the response can be rendered in Author mode.
    authorModeButton.setVisible(false);
    
    JPanel progressOrVisual = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    progressOrVisual.setOpaque(false);

    // Progress indicator.
    progressLabel = new JLabel();
    progressLabel.setIcon(IconsLoader.loadAnimatedIcon("/images/AnimatedDots1-2-3.gif"));
    progressOrVisual.add(progressLabel);
    
    progressOrVisual.add(chatMessageNavigationWidget);
    progressOrVisual.add(authorModeButton);
    // The widget takes its place in the row now but starts hidden; updateUiForLevels drives it
    // later.
    chatMessageNavigationWidget.setNavigationWidgetVisible(false);

    // Column 1 of row 0 takes all extra width, so the progress, navigation and toggle controls sit
    // at the right edge.
    gbc.gridx += 1;
    gbc.weightx = 1.0;
    // This changes the Insets instance assigned above, which is why the next row assigns a fresh
    // Insets instead of relying on the old one.
    gbc.insets.left = 2;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    add(progressOrVisual, gbc);
    

    // Component that displays the response.
    responseComponent = new ResponseMessageComponent();

    // Row 1 and the rows below span both columns. They keep weightx 1.0 and HORIZONTAL fill from
    // the previous cell.
    gbc.gridx = 0;
    gbc.gridy += 1;
    gbc.insets = new Insets(0, 5, 0, 5);
    gbc.gridwidth = 2;
    add(responseComponent, gbc);

    gbc.gridy++;
    add(functionCallsPane, gbc);
  }

  /**
   * Creates the panel shown to display the change in files.
   * 
   * @return the panel.
   */
  private JPanel createChangesFilesActionsPanel() {
    GridBagConstraints constraints = new GridBagConstraints();
    JPanel changedFilesPanel = new JPanel(new GridBagLayout());
    changedFilesPanel.setOpaque(false);

    // The cast assumes the session manager returns this base type. Any other implementation fails
    // here with a ClassCastException.
    ToolsDocumentsChangesManagerBase toolsChangesManager = (ToolsDocumentsChangesManagerBase) ToolsSessionManager
        .getInstance().getToolsDocumentsChangesManager();

    LinkLabel seeChangesBtn = new LinkLabel(TRANSLATOR.getTranslation("See_changes")) {

      @Override
      public void performAction() {
        // After showing the changes, visibility is recomputed. The panel hides once none of this
        // message's tool ids still reports changes.
        toolsChangesManager.seeChanges(toolsIds);
        changedFilesPanel.setVisible(toolsIds.stream().anyMatch(toolsChangesManager::hasChanges));
      }
    };

    // The same visibility rule is re-run whenever the manager clears changes, so the link
    // disappears without a click.
    toolsChangesManager
        .executeOnClearChanges(() -> changedFilesPanel.setVisible(toolsIds.stream().anyMatch(toolsChangesManager::hasChanges)));

    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.gridy = 0;
    constraints.weightx = 1;
    constraints.gridwidth = 1;
    constraints.gridx = 0;
    constraints.anchor = GridBagConstraints.WEST;
    // The empty filler takes all horizontal weight and pushes the link to the right.
    JPanel emptyPanel = new JPanel();
    emptyPanel.setOpaque(false);
    changedFilesPanel.add(emptyPanel, constraints);

    constraints.weightx = 0;
    constraints.fill = GridBagConstraints.NONE;
    constraints.gridx++;
    changedFilesPanel.add(seeChangesBtn, constraints);

    return changedFilesPanel;
  }

  /**
   * Adds the see changes panel.
   * 
   * @param toolId the tool call result id.
   */
  public void addOrUpdateFilesChangesActionsPanel(String toolId) {
    // Every id is recorded, even when changes support is unavailable. Start and result both pass
    // the same id, so duplicates are expected, and anyMatch is unaffected by them.
    toolsIds.add(toolId);

    // The panel is created at most once per message. Later calls only update its visibility.
    if (filesChangesActionsPanel == null && ToolsSessionManager.getInstance().isToolsDocumentsChangesSupportAvailable()) {
      JPanel panel = createChangesFilesActionsPanel();

      filesChangesActionsPanel = panel;
      gbc.gridx = 0;
      // This goes one row below the last row used, which places the panel under the function
      // calls.
      gbc.gridy++;
      gbc.insets = new Insets(0, 5, 0, 5);
      gbc.gridwidth = 2;
      this.add(panel, gbc);
    }

    if (ToolsSessionManager.getInstance().isToolsDocumentsChangesSupportAvailable()) {
      ToolsDocumentsChangesManager changesManager = ToolsSessionManager.getInstance()
          .getToolsDocumentsChangesManager();
  
      // The panel is non-null here because the same availability check created it above.
      filesChangesActionsPanel.setVisible(toolsIds.stream().anyMatch(changesManager::hasChanges));
    }

    revalidate();
    repaint();
   
    // Added a component in the conversation thread required scrolling. 
    scrollUpdater.componentAddedToConversationThread();
  }

  /**
   * Compute the assistant message text.
   * 
   * @param optionalModelResponse Optional model response.
   * 
   * @return The assistant message text.
   */
  private String getAssistantMessage(Optional<String> optionalModelResponse) {
    String assistentLabelText = "";
    // An absent, empty or blank model yields an empty label.
    boolean isAIModelAvailable = optionalModelResponse.isPresent() && !optionalModelResponse.get().isBlank();
    if (isAIModelAvailable) {
      IEnginesManager enginesManager = EnginesManagerProvider.getInstance().getEnginesManager();
      String model = optionalModelResponse.get();
      String engine = enginesManager.getCurrentEngine();
      // The placeholder engine name is replaced by the default engine id before comparing.
      if ("<Default>".equals(engine)) {
        engine = AIProviderConstants.DEFAULT_ENGINE.getId();
      }
      // A prefix match counts as the same model. For example, engine "m1" and model "m1-x" are the
      // same, so no name is shown unless a model was imposed. A null engine never matches.
      boolean same = model.equals(engine) || (engine != null && model.startsWith(engine));

      // An imposed model always shows its name, even when it equals the current engine.
      boolean showEngine = invokedActionHasImposedModel || !same;

      boolean isSaasDistribution = !DirectConnectionHelper.isDirectConnection();
      // Without a direct connection the label depends only on showEngine. With a direct
      // connection, only the connector with id "open-ai-connector" can show a name, and every
      // other connector leaves the label empty.
      if (isSaasDistribution) {
        if (showEngine) {
          assistentLabelText += OpenAIModelUtil.getUILabelForModelSnapshotID(model);
        }
      } else {
        Optional<AIConnector> selectedConnectorOptional = DirectConnectionHelper.getSelectedConnector();

        boolean isOpenAIConnector = selectedConnectorOptional.isPresent() && "open-ai-connector".equals(selectedConnectorOptional.get().getConnectorId());

        if (isOpenAIConnector) {

          if (showEngine) {
            assistentLabelText += OpenAIModelUtil.getUILabelForModelSnapshotID(model);
          }
        }
      }
    }
    
    
    return assistentLabelText;
  }

  /**
   * Hide the assistant progress, which was initially shown when the response was started.
   */
  void hideAssistantProgress() {
    // Only the animated dots are hidden. The navigation widget and the toggle button keep their
    // own visibility.
    progressLabel.setVisible(false);
  }

  /**
   * Append the chunk content to the response.
   * 
   * @param messageChunk Message chunk.
   */
  public void appendChunk(String messageChunk) {
    responseComponent.appendChunk(messageChunk);
  }

  /**
   * Add details about a function that started calling by the assistant.
   * 
   * @param toolId       Tool call id.
   * @param functionName Function name.
   * @param params         Function arguments.
   */
  public void addFunctionExecutedStartedDetails(String toolId, String functionName, String params) {
    functionCallsPane.addFunctionExecutedStartedDetails(toolId, functionName, params);
    addOrUpdateFilesChangesActionsPanel(toolId);
    
    scrollUpdater.componentAddedToConversationThread();
  }
  
  
  /**
   * Add details about the result of a function called by the assistant.
   * 
   * @param toolId Tool call id.
   * @param result Function call result.
   */
  public void addFunctionCallResultDetails(String toolId, String result) {
    functionCallsPane.addFunctionCallResultDetails(toolId, result);
    addOrUpdateFilesChangesActionsPanel(toolId);
    
    scrollUpdater.componentAddedToConversationThread();
  }


  /**
   * Add details about an error that happened while invoking an assistant function.
   * @param error Error description.
   */
  public void addFunctionCallErrorDetails(String error) {
    functionCallsPane.addFunctionCallErrorDetails(error);
    scrollUpdater.componentAddedToConversationThread();
  }

  /** 
   * Discards the current response content.
   */
  public void clearResponse() {
    responseComponent.clearCurrentResponse();
    
    scrollUpdater.componentAddedToConversationThread();
  }

  /**
   * Update the model label UI
   * 
   * @param model Model to be set.
   */
  public void updateModel(String model) {
    // A null model goes through ofNullable and clears the label text.
    roleLabel.setText(getAssistantMessage(Optional.ofNullable(model)));
    repaint();
    responseComponent.updateModelLabel();
  }

  /**
   * Update the actions that appear in the popup menu of the response.
   * 
   * @param actions List of actions to be shown displayed in the popup menu.
   */
  public void updatePopupActions(List<AbstractAction> actions) {
    this.responseComponent.updatePopupActions(actions);
  }
  
  /**
   * Retrieves the currently selected text in the response.
   * 
   * @return Currently selected text in the response.
   */
  public String getSelectedText() {
    return this.responseComponent.getSelectedText();
  }
  
  /**
   * Retrieves the text content of this response.
   * 
   * @return The  text content of this response.
   */
  public String getText() {
    return this.responseComponent.getText();
  }

  /**
   * Computes the final structure of the message panel UI.
   */
  public void actionFinished() {
    responseComponent.finalizeResponse();
    
    // The toggle appears only after the response is finalized. It starts selected when the
    // response is already shown in the Author area.
    if (responseComponent.canRenderAuthorResponse()) {
      authorModeButton.setVisible(true);
      
      if (responseComponent.isShowingMessageInAuthorArea()) {
        authorModeButton.setSelected(true);
      }
    }
  }
  
  /**
   * Switch from Author view mode to Text view mode and the other way around.
   */
  private void switchVisualModes() {
    // Store the reversed value.
    PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().
      setOption("oxygen.positron.plugin.prefer.visual.author.response", 
          responseComponent.isPreferAuthorResponse() ? "false" : "true");
    
    // This branch runs after the reversed preference has been written.
    if (responseComponent.isPreferAuthorResponse()) {
      responseComponent.loadAndPresentAuthorComponent();
    } else {
      responseComponent.presentTextComponent();
    }
  }

  /**
   * @param currentResponse <code>true</code> if this is the latest response.
   */
  public void setCurrentResponse(boolean currentResponse) {
    // Passing true never shows the button again. Only actionFinished makes it visible.
    if (!currentResponse) {
      // Current message is no longer the latest
      authorModeButton.setVisible(false);   
    }
  }

  /**
   * Branch navigator
   * @param branchNavigator the branch navigator
   */
  public void setBranchNavigator(BranchNavigator branchNavigator) {
    this.branchNavigator = branchNavigator;
  }

  /** 
   * Update the UI for level details
   */
  public void updateUiForLevels(ChatMessageNavigationLevel computedNavigationLevel) {
    chatMessageNavigationWidget.updateUiForLevels(computedNavigationLevel, true);
  }
  
  /**
   * Get the chat message navigation widget
   * 
   * @return the navigation widget
   * 
   */
  public ChatMessageNavigationWidget getChatMessageNavigationWidget() {
    return chatMessageNavigationWidget;
  }
  
  /**
   * @return The tools calls details from response. 
   */
  protected String getFunctionCallsDetails() {
    return functionCallsPane.getFunctionCallsDetails();
  }
  
  /**
   * Update the enabled state for the actions that appear in the popup menu of the response.
   * 
   * @param enabled State to be set.
   *          
   */
  public void updatePopupActionsEnabledState(boolean enabled) {
    this.responseComponent.updatePopupActionsEnabledState(enabled);
  }

  /**
   * Append function call details.
   * 
   * @param functionName The function name.
   * @param functionArguments The function args.
   */
  public void appendFunction(String functionName, String functionArguments) {
    functionCallsPane.appendFunction(functionName, functionArguments);
    scrollUpdater.componentAddedToConversationThread();
  }

  /**
   * 
   * @return <code>true</code> if this response contains meaningful content.
   */
  public boolean hasMeaningfulContent() {
    // Whitespace-only text does not count. Function call content alone is enough.
    return !getText().isBlank() || functionCallsPane.hasMeaningfulContent(); 
  }

  /**
   * 
   * @return the function call details.
   */
  public String getFunctionCallContentForTests() {
    return functionCallsPane.getFunctionCallContentForTests();
    
  }

  /**
   * Add the function call details.
   */
  public void addFunctionCallsDetails(List<String> toolsDetailsList) {
    this.functionCallsPane.addFunctionCallsDetails(toolsDetailsList);
    scrollUpdater.componentAddedToConversationThread();
  }

  
}
