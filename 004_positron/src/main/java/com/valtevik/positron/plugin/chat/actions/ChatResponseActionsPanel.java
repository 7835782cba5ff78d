package com.valtevik.positron.plugin.chat.actions;

import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.MessageTextContent;
import com.valtevik.positron.connector.AIConnectorsManager;
import com.valtevik.positron.connector.api.BuiltInAIConnector;
import com.valtevik.positron.core.actions.ActionInteractor;
import com.valtevik.positron.core.actions.types.ReplaceCapableActionInteractor;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.tools.ToolsSessionManager;
import com.valtevik.positron.core.tools.internal.ToolsDocumentsChangesManager;
import com.valtevik.positron.core.util.OpenAIModelUtil;
import com.valtevik.positron.core.util.TextUtils;
import com.valtevik.positron.plugin.chat.ChatMessageResponseWithActionsPanel;
import com.valtevik.positron.plugin.chat.ChatUtil;
import com.valtevik.positron.plugin.chat.MessageUpdater;
import com.valtevik.positron.plugin.util.DirectConnectionHelper;
import com.valtevik.positron.plugin.util.IconsLoader;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.text.BadLocationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;
import ro.sync.exml.workspace.api.standalone.ui.SplitMenuButton;

/**
 * A row of buttons under an AI response: insert/replace/create, preview, copy and regenerate, plus
 * an optional button for reviewing changes that tools made to files. The row is rebuilt whenever
 * the interactor or the response's status changes.
 */
public class ChatResponseActionsPanel extends JPanel {

  /**
   * Prefix of the message shown when an action cannot be executed.
   */
  private static final String CANNOT_EXECUTE_ACTION_REASON = "Cannot execute action. Reason: ";

  /**
   * Logger for logging.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ChatResponseActionsPanel.class.getName());

  /**
   * Translator.
   */
  private static final Translator TRANSLATOR = Translator.getInstance();

  /**
   * The message.
   */
  private final Message message;

  /**
   * Allows the action retargeting to a new document.
   */
  private boolean allowsExecutionRetargeting = true;

  /**
   * Message response for which the action is associated.
   */
  private ChatMessageResponseWithActionsPanel currentResponse;

  /**
   * Allows updating a message. In this case it is used to regenerate the current
   * response.
   */
  private MessageUpdater messageUpdater;

  /**
   * Current action interactor.
   */
  private ActionInteractor actionInteractor;

  /**
   * The copy button. 
   */
  private JButton copyBtn;
  
  /**
   * <code>true</code> if this response is for the current action interactor. If a response exists for other editor, 
   * the action might not be used.
   */
  private boolean isCurrentResponse;

  /**
   * Constructor.
   * 
   * @param actionInteractor            action interactor used to perform actions
   *                                    on intermediary text in open document.
   * @param message                     the message
   * @param currentResponse             message response with actions.
   * @param messageUpdater              update a message with new content(it is
   *                                    used for regenerating responses)
   */
  public ChatResponseActionsPanel(ActionInteractor actionInteractor, Message message,
      ChatMessageResponseWithActionsPanel currentResponse, MessageUpdater messageUpdater) {
    super(new GridBagLayout());

    this.message = message;
    this.currentResponse = currentResponse;
    this.messageUpdater = messageUpdater;
    this.actionInteractor = actionInteractor;

    setOpaque(false);
    setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    
    // Set before the first build, so that the tools-changes button can appear on a freshly created
    // response.
    isCurrentResponse = true;
    reconfigureInternal(actionInteractor);

    // Read only after the first build. The field still holds its initial true during the build, so
    // the buttons are always created once. Later rebuilds are skipped if this interactor forbids
    // retargeting.
    allowsExecutionRetargeting = actionInteractor == null ? true : actionInteractor.allowsExecutionRetargeting();
  }

  /**
   * Reconfigures the buttons for the given action interactor.
   *   
   * @param actionInteractor  The current action interactor.
   */
  public void reconfigureActionsOnDocumentChange(ActionInteractor actionInteractor) {
    reconfigureInternal(actionInteractor);
  }

  /**
   * Reconfigure the panel. Used for responses with actions that are no longer on the most recent message.
   */
  public void reconfigure() {
    isCurrentResponse = false;
    reconfigureInternal(actionInteractor);
  }
  
  /**
   * Reconfigure the panel.
   * 
   * @param actionInteractor The action interactor.
   */
  public void reconfigureInternal(ActionInteractor actionInteractor) {
    // When retargeting is not allowed, the buttons from the first build stay as they are.
    if (!allowsExecutionRetargeting) {
      return;
    }

    // Remove old buttons if present
    this.removeAll();
    
    boolean isAIResponseIdenticalToInputToBeReplaced = false;
    if (actionInteractor instanceof ReplaceCapableActionInteractor) {
      isAIResponseIdenticalToInputToBeReplaced = ((ReplaceCapableActionInteractor) actionInteractor)
          .isAIResponseIdenticalToInput();
    }

    // - - - common buttons - - - - - - - - - - - -
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    
    // When the response matches the text to be replaced, a "no changes" note takes the place of
    // the insert, preview and copy buttons.
    if (isAIResponseIdenticalToInputToBeReplaced) {
      JLabel identical = new JLabel(TRANSLATOR.getTranslation("No_changes"), IconsLoader.loadIcon("/images/InlineHelp16.png"), SwingConstants.LEFT);
      identical.setToolTipText(TRANSLATOR.getTranslation("Identical_input_and_response"));
      add(identical, gbc);
      gbc.gridx++;
    }
    
    // Add a filler so we can right align the others.
    JPanel filler = new JPanel();
    filler.setOpaque(false);
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1.0;
    // The filler is the only cell with weight, so it absorbs the spare width and pushes the
    // remaining cells to the right edge.
    add(filler, gbc);
    gbc.fill = GridBagConstraints.NONE;
    gbc.weightx = 0;
    gbc.gridx++;
    
    // Only the most recent response offers the review of tool-made file changes. Older responses,
    // marked through reconfigure(), never get this button.
    if (ToolsSessionManager.getInstance().isToolsDocumentsChangesSupportAvailable() && isCurrentResponse) {
      ToolsDocumentsChangesManager toolsChangesManager = ToolsSessionManager.getInstance().getToolsDocumentsChangesManager();
      if (toolsChangesManager.hasChanges()) {
        add(createPreviewFilesChangesButton(), gbc);
        gbc.gridx++;
        // Each button after the first gets a 10-pixel left gap.
        gbc.insets.left = 10;
      }
    }

    // A null interactor means no document is available. In that case only copy and regenerate are
    // offered.
    boolean canUseAIResponse = actionInteractor != null && ! isAIResponseIdenticalToInputToBeReplaced;

    if (canUseAIResponse) {
      // In this case, we can modify the document (for example by creating a new document, inserting or replacing content)
      if (actionInteractor.canModifyDocument()) {
        add(createInsertOrReplaceOrCreateDocumentBtn(actionInteractor), gbc);
        gbc.gridx++;
        gbc.insets.left = 10; 
      }

      if (actionInteractor.canPreviewDocumentModifications()) {
        // Preview button
        add(createPreviewBtn(actionInteractor), gbc);
        gbc.gridx++;
        gbc.insets.left = 10; 
      }
    }

    if (! isAIResponseIdenticalToInputToBeReplaced) {
      // Copy to clipboard
      copyBtn = createCopyBtn();
      add(copyBtn, gbc);
      gbc.gridx++;
      gbc.insets.left = 10; 
    }

    // Regenerate reply button
    add(createRegenerateResponseWidget(), gbc);

    revalidate();
    repaint();
  }

  /**
   * @return The button to preview the tools modified files changes to make
   */
  private JButton createPreviewFilesChangesButton() {
    // A one-element array lets the callback reach the button that this same call creates.
    final JButton[] filesChangesButton = new JButton[1];
    filesChangesButton[0] = ChatUtil.createResponseActionButtonWithIcon(TRANSLATOR.getTranslation("Diff_Document_Changes_Tooltip"), TRANSLATOR.getTranslation("Diff_Document_Changes_Tooltip"), IconsLoader.loadIcon("/images/ManageReviews16.png"), 
        () -> {
          ToolsDocumentsChangesManager toolsChangesManager = ToolsSessionManager.getInstance().getToolsDocumentsChangesManager();
          toolsChangesManager.showChangesForApproval();
          
          // After the approval dialog, the button is hidden once no pending changes remain.
          filesChangesButton[0].setVisible(toolsChangesManager.hasChanges());
        }
    );
    
    return filesChangesButton[0];
  }

  /**
   * @return Creates a simple button to regenerate the response(without the
   *         multiple options for the model).
   */
	private JButton createSimpleRegenerateResponseButton() {
	  return ChatUtil.createResponseActionButtonWithIcon(TRANSLATOR.getTranslation("Regenerate"),
				TRANSLATOR.getTranslation("Regenerate_response"),
				IconsLoader.loadIcon("/images/RegenerateResponse16.png"),
				() -> messageUpdater.regenerateResponse(currentResponse, null));
	}

  /**
   * @return the copy to clipoboard button
   */
  private JButton createCopyBtn() {
    return ChatUtil.createResponseActionButtonWithIcon(
        TRANSLATOR.getTranslation("Edit_Copy"),
        TRANSLATOR.getTranslation("Copy_to_clipboard"),
        IconsLoader.loadIcon("/images/Copy16.png"),
        () -> Toolkit.getDefaultToolkit().getSystemClipboard()
            .setContents(new StringSelection(getMessageContentForAction()), null));
  }

  /**
   * Create preview button.
   * 
   * @return preview button.
   */
  private JButton createPreviewBtn(ActionInteractor actionInteractor) {
    return ChatUtil.createResponseActionButtonWithIcon(
        TRANSLATOR.getTranslation("Preview"),
        actionInteractor.getPreviewChangeDescription(),
        IconsLoader.loadIcon("/images/OnlinePreview16.png"),
        () -> {
          try {
            actionInteractor.previewDocumentModifications(getMessageContentForAction());
          } catch (BadLocationException ex) {
            LOGGER.error(ex.getMessage(), ex);
            PluginWorkspaceProvider.getPluginWorkspace()
                .showErrorMessage(CANNOT_EXECUTE_ACTION_REASON + ex.getMessage());
          }
        });
  }

  /**
   * Create insert or replace button.
   * 
   * @return insert or replace button.
   */
  private JButton createInsertOrReplaceOrCreateDocumentBtn(ActionInteractor actionInteractor) {
    String iconPath = actionInteractor.getActionChangeIconPath();

    return ChatUtil.createResponseActionButtonWithIcon(
        actionInteractor.getActionChangeType(),
        actionInteractor.getActionChangeDescription(),
        IconsLoader.loadIcon(iconPath),
        () -> {
          try {
            actionInteractor.applyChangesToDocument(getMessageContentForAction());
          } catch (BadLocationException ex) {
            LOGGER.error(ex.getMessage(), ex);
            PluginWorkspaceProvider.getPluginWorkspace()
                .showErrorMessage(CANNOT_EXECUTE_ACTION_REASON + ex.getMessage());
          }
        });
  }

  /**
   * Get the appropriate message text content for various actions.
   * 
   * @return message content (without code snippet tags).
   */
  private String getMessageContentForAction() {
    // Only the first content item is used. It must be a MessageTextContent.
    String messageStr = ((MessageTextContent) message.getContent().get(0)).getText();

    // Handle the insertion snippet and return the content.
    messageStr = TextUtils.extractInsertionContentFromResponse(messageStr);

    // Try merging proposed changes (if present) in the original response from the
    // open document, if possible
    String merged = TextUtils.mergeProposedChangesInCurrentEditor(messageStr);
    // A null merge result means the extracted text is used as is.
    if (merged != null) {
      messageStr = merged;
    }

    return messageStr;
  }

  /**
   * @return A split button to regenerate a response when more than one model is
   *         available, otherwise a simple regenerate button.
   */
  private JComponent createRegenerateResponseWidget() {
    Set<String> availableModels = getModels();
    // The model menu appears only for two or more models. With one model or none, a plain
    // regenerate button is shown.
    return availableModels.size() > 1 ? createRegenerateResponseSplitMenuButton(availableModels)
        : createSimpleRegenerateResponseButton();
  }

  /**
   * Creates a split button that allows the user to choose the model with which
   * to regenerate a response.
   * 
   * @return The split menu button.
   */
  private JComponent createRegenerateResponseSplitMenuButton(Set<String> availableEngines) {
    SplitMenuButton modelsButton = OxygenUIComponentsFactory.createSplitMenuButton(null,
        IconsLoader.loadIcon("/images/RegenerateResponse16.png"), false, false, false, false);

    AbstractAction regenerateWithTheSameModel = new AbstractAction(
        TRANSLATOR.getTranslation("Regenerate_response")) {

      @Override
      public void actionPerformed(ActionEvent e) {
        // A null model means the response is regenerated with the same model as before.
        messageUpdater.regenerateResponse(currentResponse, null);
      }
    };
    regenerateWithTheSameModel.putValue(Action.SHORT_DESCRIPTION,
        TRANSLATOR.getTranslation("Regenerate_response_with_models_tooltip"));
    modelsButton.setAction(regenerateWithTheSameModel);

    for (String model : availableEngines) {
      AbstractAction regenerateWithModelAction = new AbstractAction(OpenAIModelUtil.getUILabelForModelID(model)) {

        @Override
        public void actionPerformed(ActionEvent e) {
          messageUpdater.regenerateResponse(currentResponse, model);
        }
      };
      regenerateWithModelAction.putValue(Action.SHORT_DESCRIPTION, OpenAIModelUtil.getModelExplanation(model));

      modelsButton.add(regenerateWithModelAction);
    }

    return modelsButton;
  }

  /**
   * @return the available models.
   */
  private static Set<String> getModels() {
    // A LinkedHashSet keeps the source order for the menu and drops duplicate ids.
    Set<String> models = new LinkedHashSet<>();
    if (DirectConnectionHelper.isDirectConnection()) {
      WSOptionsStorage optionsStorage = PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage();

      String currentConnector = optionsStorage.getOption("oxygen.positron.plugin.direct.connector", null);
      // Among direct connections, only the OpenAI connector contributes models. Any other
      // connector leaves the set empty, which yields the plain button.
      if ("open-ai-connector".equals(currentConnector)) {
        Optional.ofNullable(AIConnectorsManager.getInstance().getConnector("open-ai-connector"))
            .ifPresent(openAI -> {
              models.addAll(((BuiltInAIConnector) openAI).getAvailableModels());
            });
      }
    } else {
      models.addAll(OpenAIModelUtil.getSupportedOptionsModels());
    }

    // The "<Default>" entry is dropped so it is neither offered as a model nor counted toward the
    // two-model threshold.
    models.remove("<Default>");

    return models;
  }

  /**
   * @param enabled <code>true</code> if response actions are enabled.
   */
  public void setResponseActionsEnabled(boolean enabled) {
    Component[] components = getComponents();
    for (Component component: components) {
      // Copy stays enabled whatever the flag, because it does not touch the document.
      if (component != copyBtn) {
        component.setEnabled(enabled);
      }
    }
  }
}
