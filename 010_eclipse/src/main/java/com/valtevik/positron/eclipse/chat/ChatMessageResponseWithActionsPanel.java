package com.valtevik.positron.eclipse.chat;

import com.valtevik.positron.core.actions.ActionInteractor;
import com.valtevik.positron.core.actions.types.ReplaceCapableActionInteractor;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.eclipse.utils.SWTUtils;
import com.valtevik.positron.eclipse.utils.SwingActionWithSWTActionWrapper;
import com.valtevik.positron.plugin.chat.ChatMessageResponseWithActionsPanelInterface;
import com.valtevik.positron.plugin.chat.ChatScrollUpdater;
import com.valtevik.positron.plugin.chat.MessageUpdater;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.text.BadLocationException;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Chat message panel for responses that have actions
 */
@Slf4j
public abstract class ChatMessageResponseWithActionsPanel extends Composite implements ChatMessageResponseWithActionsPanelInterface {

  /**
   * Message to show when we cannot execute an action. 
   */
  private static final String CANNOT_EXECUTE_ACTION_REASON = "Cannot execute action. Reason: ";

  /**
   * Plugin workspace access.
   */
  private static final PluginWorkspace PLUGIN_WS = PluginWorkspaceProvider.getPluginWorkspace();
  
  /**
   * Translator.
   */
  private static final Translator TRANSLATOR  = Translator.getInstance();

  /**
   * Constructor.
   * 
   * @param parent Parent component
   */
  public ChatMessageResponseWithActionsPanel(Composite parent) {
    super(parent, SWT.NONE);
    
    GridLayout layout = new GridLayout(1, false);
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    layout.marginTop = 5;
    setLayout(layout);
    setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
    
    // Deferred to the UI queue so that an override of getBackgroundColor runs after subclass
    // constructors have assigned their fields, rather than during this constructor.
    Display.getDefault().asyncExec(() -> {
      Optional<Color> backgroundColor = getBackgroundColor();
      if(backgroundColor.isPresent()) {
        Color bgColor = backgroundColor.get();
        SWTUtils.setBackground(this, bgColor);
      }
    });
  }

  /**
   * @return the background color.
   */
  protected Optional<Color> getBackgroundColor() {
    // System colors belong to the Display and must not be disposed by this panel.
    return Optional.ofNullable(Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
  }

  /**
   * Update the menu actions depending on the current content.
   * 
   * @param actionInteractor Description of the actions that can be applied on the response text.
   */
  private void updateMenuActions(ActionInteractor actionInteractor) {
    List<AbstractAction> contextualActions = new ArrayList<>();
    if (actionInteractor != null) {
      // When a replace would leave the text unchanged, insert/replace and preview are not offered.
      // Copy is still added.
      boolean isAIResponseIdenticalToInputToBeReplaced = false;
      if(actionInteractor instanceof ReplaceCapableActionInteractor) {
        isAIResponseIdenticalToInputToBeReplaced = ((ReplaceCapableActionInteractor)actionInteractor).isAIResponseIdenticalToInput();
      }
      if(!isAIResponseIdenticalToInputToBeReplaced) {
        if (actionInteractor.canModifyDocument()) {
          contextualActions.add(createInsertOrReplaceAction(actionInteractor));
        }
        if (actionInteractor.canPreviewDocumentModifications()) {
          contextualActions.add(createPreviewAction(actionInteractor));
        }
      }
    }
    // Copy is always present and always last, even when the interactor is null.
    contextualActions.add(createCopyAction());
    setAdditionalMenuActions(contextualActions);
  }
  
  /**
   * Create the copy action for the message.
   * 
   * @return the copy action.
   */
  private javax.swing.AbstractAction createCopyAction() {
    // The content is read when the action fires, not when it is built, so the copy reflects the
    // text at that moment.
    javax.swing.AbstractAction copyAction = new SwingActionWithSWTActionWrapper(TRANSLATOR.getTranslation("Edit_Copy"), "/images/Copy16.png") {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Put string on the clipboard
        Toolkit.getDefaultToolkit()
        .getSystemClipboard()
        .setContents(new StringSelection(getChatMessageContent()), null);
      }
    };
    copyAction.putValue(AbstractAction.SHORT_DESCRIPTION, 
        TRANSLATOR.getTranslation("Copy_to_clipboard"));
    return copyAction;
  }

  /**
   * Create the preview action for the message.
   * 
   * @param actionInteractor Description of the action to perform.
   * 
   * @return the preview action.
   */
  private javax.swing.AbstractAction createPreviewAction(ActionInteractor actionInteractor) {
    javax.swing.AbstractAction previewAction = new SwingActionWithSWTActionWrapper(
        TRANSLATOR.getTranslation("Preview")) {

      @Override
      public void actionPerformed(ActionEvent e) {
        // Only BadLocationException is caught, logged and shown to the user. Other exceptions
        // propagate to the caller.
        try {
          actionInteractor.previewDocumentModifications(getChatMessageContent());
        } catch (BadLocationException ex) {
          log.error(ex.getMessage(), ex);
          PLUGIN_WS.showErrorMessage(
              CANNOT_EXECUTE_ACTION_REASON + ex.getMessage());
        }
      }
    };
    previewAction.putValue(AbstractAction.SHORT_DESCRIPTION, actionInteractor.getPreviewChangeDescription());
    return previewAction;
  }

  /**
   * Create the insert or replace action for the message.
   * 
   * @param actionInteractor Description of the action to perform.
   * 
   * @return the insert or replace action for the message.
   */
  private javax.swing.AbstractAction createInsertOrReplaceAction(ActionInteractor actionInteractor) {

    javax.swing.AbstractAction insertOrReplaceAction = new SwingActionWithSWTActionWrapper(
        actionInteractor.getActionChangeType(), 
        actionInteractor.getActionChangeIconPath()) {

      @Override
      public void actionPerformed(ActionEvent e) {
        // Same handling as preview: a BadLocationException is logged and reported with the shared
        // prefix.
        try {
          actionInteractor.applyChangesToDocument(getChatMessageContent());
        } catch (BadLocationException ex) {
          log.error(ex.getMessage(), ex);
          PLUGIN_WS.showErrorMessage(
              CANNOT_EXECUTE_ACTION_REASON + ex.getMessage());
        }
      }
    };

    insertOrReplaceAction.putValue(AbstractAction.SHORT_DESCRIPTION, actionInteractor.getActionChangeDescription());
    return insertOrReplaceAction;
  }

  /**
   * Update the response access actions according to the current content.
   * 
   * @param actionInteractor Description of the actions that can be applied on the response text.
   * @param message          Message content.
   * @param messageUpdater   Helps with messages updates.
   * @param scrollUpdater    Chat scroll updater.
   */
  public void updateResponseAccessActions(ActionInteractor actionInteractor, String message, MessageUpdater messageUpdater, ChatScrollUpdater scrollUpdater) {
    // The popup menu is rebuilt before the toolbar panel, so both reflect the same interactor.
    updateMenuActions(actionInteractor);

    // Passing this as parent attaches the panel to this composite. The local reference is kept
    // only to scroll to it.
    ChatResponseActionsPanel responsePanel=new ChatResponseActionsPanel(actionInteractor, message, this, messageUpdater);
    // Lays out now so the new panel has bounds before it is scrolled into view.
    layout();
    
    // Scrolling is queued so it runs after the pending layout has settled.
    Display.getDefault().asyncExec(() -> {
      SWTUtils.scrollToVisible(responsePanel);
    });
  }

  protected abstract void setAdditionalMenuActions(List<AbstractAction> contextualActions);

  protected abstract String getChatMessageContent();
}
