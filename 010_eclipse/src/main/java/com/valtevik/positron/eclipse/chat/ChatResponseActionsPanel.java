package com.valtevik.positron.eclipse.chat;

import com.valtevik.positron.api.connector.dto.ModelDescriptor;
import com.valtevik.positron.core.actions.ActionInteractor;
import com.valtevik.positron.core.actions.types.ReplaceCapableActionInteractor;
import com.valtevik.positron.core.engines.EnginesManagerProvider;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.eclipse.utils.CompositeInsideScroll;
import com.valtevik.positron.eclipse.utils.IconsLoader;
import com.valtevik.positron.eclipse.utils.PopupMenuAction;
import com.valtevik.positron.eclipse.utils.SWTUtils;
import com.valtevik.positron.plugin.chat.MessageUpdater;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.text.BadLocationException;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Panel with buttons for a response from the AI.
 * 
 */
@Slf4j
public class ChatResponseActionsPanel extends Composite {

  /**
   * Message to show when we cannot execute an action. 
   */
  private static final String CANNOT_EXECUTE_ACTION_REASON = "Cannot execute action. Reason: ";

  /**
   * Translator.
   */
  private static final Translator TRANSLATOR  = Translator.getInstance();
  
  /**
   * The message content.
   */
  private final String message;

  /**
   * <code>true</code> if the buttons for this component can be retargeted to other components.
   */
  private boolean allowsExecutionRetargeting = true;

  /**
   * Current response.
   */
  private ChatMessageResponseWithActionsPanel currentResponse;
  
  /**
   * Message updater.
   */
  private MessageUpdater messageUpdater;

  /**
   * Image displayed next to the buttons when the response and input are identical.
   */
  private final Image extraInfoImage = IconsLoader.loadIcon("/images/InlineHelp16.png").createImage(); 
  
  /**
   * Panel that holds the buttons.
   */
  private Composite buttonsPanel;
  
  /**
   * Toolbar that holds the buttons.
   */
  private ToolBar buttonsBar;
  
  /**
   * Constructor.
   * 
   * @param actionInteractor Description of the actions that can be applied on the response text.
   * @param message          Text.
   * @param currentResponse  View for displaying the response.
   * @param messageUpdater   Helps with messages updates.
   */
  public ChatResponseActionsPanel(ActionInteractor actionInteractor, 
      String message, 
      ChatMessageResponseWithActionsPanel currentResponse,
      MessageUpdater messageUpdater) {
    super(currentResponse, SWT.NONE);
    // The image is created per instance in the field initializer, so each panel disposes its own
    // copy. A dispose listener runs also when the panel is disposed through its parent.
    addDisposeListener(e -> extraInfoImage.dispose());
    
    // Two columns. The buttons panel fills the first and is pushed to the trailing edge by
    // SWT.END.
    GridLayout layout = new GridLayout(2, false);
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    setLayout(layout);
    setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    
    buttonsPanel = new Composite(this, SWT.NONE);
    buttonsPanel.setLayout(new FillLayout(SWT.HORIZONTAL));
    buttonsPanel.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
    
    this.message = message;
    this.currentResponse = currentResponse;
    this.messageUpdater = messageUpdater;
    
    // allowsExecutionRetargeting is still true from its initializer here, so the first call always
    // builds the buttons. The flag is fixed only afterwards.
    reconfigure(actionInteractor);
    
    SWTUtils.setBackground(this, currentResponse.getBackground());
    // A null interactor counts as retargetable. When this is false, every later reconfigure call
    // returns without changes.
    allowsExecutionRetargeting = actionInteractor == null || actionInteractor.allowsExecutionRetargeting();
  }

  /**
   * Removes all child components
   */
  private void removeAllChildren() {
    removeAllChildren(getChildren());
  }
  
  /**
   * Removes all child components recursively
   * 
   * @param children The components to be removed
   */
  private void removeAllChildren(Control [] children) {
    // Composites are recursed into but not disposed, so buttonsPanel survives and is reused. Only
    // leaf controls, such as the "No changes" label, are disposed.
    for(Control control : children) {
      if(control instanceof Composite) {
        removeAllChildren(((Composite) control).getChildren());
      } else {
        // Will remove the control from its parent
        control.dispose();
      }
    }
  }
  
  /**
   * Replaces the actions with new ones
   * 
   * @param actionInteractor The object that describes the actions
   */
  public void reconfigure(ActionInteractor actionInteractor) {
    
    if(!allowsExecutionRetargeting) {
      return;
    }
    
    removeAllChildren();
    
    boolean isAIResponseIdenticalToInputToBeReplaced = false;
    if(actionInteractor instanceof ReplaceCapableActionInteractor) {
      isAIResponseIdenticalToInputToBeReplaced = ((ReplaceCapableActionInteractor)actionInteractor).isAIResponseIdenticalToInput();
    }
    if(isAIResponseIdenticalToInputToBeReplaced) {
      Label identical = SWTUtils.createLabel(buttonsPanel, TRANSLATOR.getTranslation("No_changes"));
      identical.setImage(extraInfoImage);
      identical.setToolTipText(TRANSLATOR.getTranslation("Identical_input_and_response"));
    }
    
    // ToolBar is a Composite in SWT, so removeAllChildren does not dispose it. It is disposed here
    // before being replaced. The isDisposed check avoids disposing twice.
    if(buttonsBar != null && !buttonsBar.isDisposed()) {
      buttonsBar.dispose();
    }
    
    buttonsBar = new ToolBar(buttonsPanel, SWT.FLAT);

    ToolBarManager buttonsManager = new ToolBarManager(buttonsBar);

    // With an identical response, only the label and the regenerate action are shown. Copy is
    // skipped too, unlike in the popup menu.
    if(!isAIResponseIdenticalToInputToBeReplaced) {
      boolean canUseAIResponse = actionInteractor != null;
      
      if (canUseAIResponse) {
        if (actionInteractor.canModifyDocument()) {
          buttonsManager.add(createInsertOrReplaceOrCreateDocumentAction(actionInteractor));
        }
        if (actionInteractor.canPreviewDocumentModifications()) {
          buttonsManager.add(createPreviewAction(actionInteractor));
        }
      } 
      
      // always add the copy action
      buttonsManager.add(createCopyAction());
    }
    
    // Regenerate is added in every case, including a null interactor.
    buttonsManager.add(createRegenerateResponseWidget());
    // Forces the manager to create the tool items now, so the layout below measures them.
    buttonsManager.update(true);
    
    // The cast requires the parent of currentResponse to be a CompositeInsideScroll; any other
    // parent throws ClassCastException.
    layout();
    ((CompositeInsideScroll)currentResponse.getParent()).forceLayout();
  }

  /**
   * Create the regenerate response action.
   * 
   * @return the create regenerate response action.
   */
  private Action createSimpleRegenerateResponseAction() {
    Action regenerateResponseAction = new Action(TRANSLATOR.getTranslation("Regenerate"), IconsLoader.loadIcon("/images/RegenerateResponse16.png")) {
      @Override
      public void run() {
        // A null model id is passed, so no specific model is requested.
        messageUpdater.regenerateResponse(currentResponse, null);
      }
    };
    regenerateResponseAction.setToolTipText(TRANSLATOR.getTranslation("Regenerate_response"));
    return regenerateResponseAction;
  }
  
  /**
   * Create the copy action for the message.
   * 
   * @return the copy action.
   */
  private Action createCopyAction() {
    Action copyAction = new Action(TRANSLATOR.getTranslation("Edit_Copy"), IconsLoader.loadIcon("/images/Copy16.png")) {
      @Override
      public void run() {
        // Put string on the clipboard
        Toolkit.getDefaultToolkit()
        .getSystemClipboard()
        .setContents(new StringSelection(getMessageContentForAction()), null);
      }
    };
    copyAction.setToolTipText(TRANSLATOR.getTranslation("Copy_to_clipboard"));
    return copyAction;
  }

  /**
   * Create the preview action for the message.
   * 
   * @param actionInteractor Description of the action to perform
   * 
   * @return the preview action.
   */
  private Action createPreviewAction(ActionInteractor actionInteractor) {
    Action previewAction = new Action(
        TRANSLATOR.getTranslation("Preview"), IconsLoader.loadIcon("/images/OnlinePreview16.png")) {
      @Override
      public void run() {
        try {
          actionInteractor.previewDocumentModifications(getMessageContentForAction());
        } catch (BadLocationException ex) {
          log.error(ex.getMessage(), ex);
          PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage(CANNOT_EXECUTE_ACTION_REASON + ex.getMessage());
        }
      }
    };

    previewAction.setToolTipText(
        TRANSLATOR.getTranslation("Modify_document_and_review_changes"));
    return previewAction;
  }

  /**
   * Create the insert/replace/create document action for the message.
   * 
   * @param actionInteractor Description of the action to perform
   * 
   * @return the insert or replace action for the message.
   */
  private Action createInsertOrReplaceOrCreateDocumentAction(ActionInteractor actionInteractor) {
    Action action = new Action(
        actionInteractor.getActionChangeType(), 
        IconsLoader.loadIcon(actionInteractor.getActionChangeIconPath())) {
      
      @Override
      public void run() {
        try {
          actionInteractor.applyChangesToDocument(getMessageContentForAction());
        } catch (BadLocationException ex) {
          log.error(ex.getMessage(), ex);
          PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage(CANNOT_EXECUTE_ACTION_REASON + ex.getMessage());
        }
      }
    };

    action.setToolTipText(actionInteractor.getActionChangeDescription());
    return action;
  }

  /**
   * @return The message that can be put in action.
   */
  private String getMessageContentForAction() {
    // Always the full message captured at construction, never a selection.
    return message;
  }

  /**
   * Create the regenerate response widget.
   * 
   * @return the regenerate response widget.
   */
  private Action createRegenerateResponseWidget() {
    Action regenerateResponseAction;

    // Models from all engines are merged into one flat list, in the map's iteration order.
    Map<String, List<ModelDescriptor>> availableModels = EnginesManagerProvider.getInstance()
        .getEnginesManager()
        .getAvailableEngines();
    boolean isChoosingEngineAllowed = EnginesManagerProvider.getInstance().getEnginesManager().isChoosingADefaultEngineAllowed();
    // The split button is used only when choosing an engine is allowed; otherwise a plain action
    // is used.
    if (isChoosingEngineAllowed) {
      regenerateResponseAction = createRegenerateResponseSplitMenuButton(availableModels.values()
          .stream()
          .flatMap(Collection::stream)
          .collect(Collectors.toList()));
    } else {
      regenerateResponseAction = createSimpleRegenerateResponseAction();
    }
    return regenerateResponseAction;
  }

  /**
   * Given the available models populates a drop down with possible models to choose from.
   * 
   * @param availableEngines A list of possible models
   * 
   * @return A split menu button
   */
  private Action createRegenerateResponseSplitMenuButton(List<ModelDescriptor> availableEngines) {
    // Render a split button with options to regenerate using different models.
    PopupMenuAction regenerateWithTheSameModel = new PopupMenuAction(TRANSLATOR.getTranslation("Regenerate_response"), IconsLoader.loadIcon("/images/RegenerateResponse16.png")) {
      @Override
      public void run() {
        messageUpdater.regenerateResponse(currentResponse, null);
      }
    };
    regenerateWithTheSameModel.setToolTipText(TRANSLATOR.getTranslation("Regenerate_response_with_models_tooltip"));
    // With an empty list the split button has only its primary action.
    for (ModelDescriptor model : availableEngines) {
      Action regenerateWithModelAction = new Action(model.getUiLabel()) {
        @Override
        public void run() {
          // Each entry passes its own model id, unlike the primary action, which passes null.
          messageUpdater.regenerateResponse(currentResponse, model.getId());
        }
      };
      // A null description leaves the entry without a tooltip.
      if(model.getDescription() != null) {
        regenerateWithModelAction.setToolTipText(model.getDescription());
      }
      regenerateWithTheSameModel.addAction(regenerateWithModelAction);
    }
    return regenerateWithTheSameModel;
  }

}
