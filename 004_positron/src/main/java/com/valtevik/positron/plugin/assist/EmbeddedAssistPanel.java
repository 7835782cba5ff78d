package com.valtevik.positron.plugin.assist;

import com.valtevik.positron.core.actions.types.PositronAIActionBase;
import com.valtevik.positron.core.actions.types.PositronCopilotProcessContentBasedOnUserInstructionsAction;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.util.ActionMatcherUtil;
import com.valtevik.positron.plugin.chat.favorites.NewChatStarter;
import com.valtevik.positron.plugin.completion.CompletionActionsManager;
import com.valtevik.positron.plugin.preferences.OpenPreferencesPageAction;
import com.valtevik.positron.plugin.util.IconsLoader;
import com.valtevik.positron.plugin.util.UIUtil;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.json.InputContext;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.editor.page.WSTextBasedEditorPage;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.standalone.ui.SplitMenuButton;

/**
 * Small AI Assistant button placed in the top right corner of the visible area of an Author page.
 * Its menu is rebuilt on every reposition. For other page types nothing is added and no listeners
 * are installed.
 */
public class EmbeddedAssistPanel extends JPanel {
  /**
   * The current editor page.
   */
  private WSTextBasedEditorPage editorPage;
  private CompletionActionsManager completionActionsManager;
  
  private SplitMenuButton actionsButton;
  private JComponent currentPageSwingComponent;
  private AncestorListener ancestorListener;
  private ComponentListener componentModificationsListener;
  private AbstractAction quickAssistAction;
  private NewChatStarter chatStarter;

  private static final Translator TRANSLATOR = Translator.getInstance();

  /**
   * Sort order for matched actions. IDs missing from this list get index -1, so they sort before
   * all listed ones.
   */
  private static final List<String> PREFERRED_ACTION_IDS_ORDER = Arrays.asList("action.expand.topic.draft", 
      "action.improve.structure",
      "action.correct.grammar",
      "action.improve.readability",
      "action.use.active.voice",
      "action.add.comments.proof.read",
      "action.resolve.comments"
      );

  /**
   * Keeps a location delta for positioning the menu before showing it on screen.
   */
  private Point delta;

  /**
   * Constructor.
   * 
   * @param editorPage The current editor page.
   * @param completionActionsManager Completion actions manager.
   * @param quickAssistAction Quick assist action, enabled only while actions are available.
   * @param chatStarter The new chat starter.
   */
  public EmbeddedAssistPanel(WSTextBasedEditorPage editorPage, CompletionActionsManager completionActionsManager,
      AbstractAction quickAssistAction, NewChatStarter chatStarter) {
    
    this.chatStarter = chatStarter;

    // Stays disabled until a reconfiguration finds at least one document-specific action.
    quickAssistAction.setEnabled(false);

    this.editorPage = editorPage;
    this.completionActionsManager = completionActionsManager;
    this.quickAssistAction = quickAssistAction;

    setLayout(new BorderLayout());

    if (editorPage instanceof WSAuthorEditorPage) {
      WSAuthorEditorPage authorPage = (WSAuthorEditorPage) editorPage;
      
      currentPageSwingComponent = (JComponent) authorPage.getAuthorComponent();

      // The actions button needs to be created before the listeners as it is used inside reconfigureActions. 
      createActionsButton(quickAssistAction);

      // Places the button and fills the menu once before any listener fires.
      reconfigureComponentLocationAndActionsInternal(currentPageSwingComponent, editorPage, -1);

      // Add a listener for better adjusting when scrolling occurs
      ancestorListener = new AncestorListener() {
        @Override
        public void ancestorRemoved(AncestorEvent event) {
          reconfigureComponentLocationAndActionsInternal(currentPageSwingComponent, editorPage, -1);
        }

        @Override
        public void ancestorMoved(AncestorEvent event) {
          reconfigureComponentLocationAndActionsInternal(currentPageSwingComponent, editorPage, -1);
        }

        @Override
        public void ancestorAdded(AncestorEvent event) {
          reconfigureComponentLocationAndActionsInternal(currentPageSwingComponent, editorPage, -1);
        }
      };
      currentPageSwingComponent.addAncestorListener(ancestorListener);

      // Also listen to resize/repositioning events of the parent component. 
      componentModificationsListener = new ComponentListener () {

        @Override
        public void componentShown(ComponentEvent e) {
          reconfigureComponentLocationAndActionsInternal(currentPageSwingComponent, editorPage, -1);   
        }

        @Override
        public void componentResized(ComponentEvent e) {
          reconfigureComponentLocationAndActionsInternal(currentPageSwingComponent, editorPage, -1);        
        }

        @Override
        public void componentMoved(ComponentEvent e) {
          reconfigureComponentLocationAndActionsInternal(currentPageSwingComponent, editorPage, -1);        
        }

        @Override
        public void componentHidden(ComponentEvent e) {
          reconfigureComponentLocationAndActionsInternal(currentPageSwingComponent, editorPage, -1);
        }
      };
      // Assumes the Author component already has a parent when the panel is built.
      currentPageSwingComponent.getParent().addComponentListener(componentModificationsListener);
    }
  }

  /**
   * Create the actions button.
   * 
   * @param quickAssistAction Quick assist action whose accelerator is shown in the tooltip.
   */
  private void createActionsButton(AbstractAction quickAssistAction) {

    // A custom menu button that allows adjusting the location of the popup menu, by 
    // adjusting the screen position where it is shown.
    actionsButton = new SplitMenuButton(null, IconsLoader.loadIcon("/images/DockableFramePositron16.png"), false, false, true, false) {
      @Override
      protected Point getPopupMenuOrigin() {
        // The delta is consumed once, so later plain clicks on the button open the menu at the
        // normal origin.
        Point origin = super.getPopupMenuOrigin();
        // If a delta was set, apply it to the location of the popup menu. 
        if(delta != null) {
          origin.x += delta.x;
          origin.y += delta.y;
          // Always reset the delta after being used once..
          delta = null;
        }
        return origin;
      }
    };
    
    // Stays empty when the action has no accelerator, so the tooltip is just the translated name.
    String accel = "";
    
    KeyStroke accelValue = (KeyStroke) quickAssistAction.getValue(Action.ACCELERATOR_KEY);
    if(accelValue != null) {
      accel = " [" + UIUtil.getKeystrokeTooltipRepresentation(accelValue) +  "]";
    }
    actionsButton.setToolTipText(Translator.getInstance().getTranslation("AI_Assistant") + accel);

    // The actions will be added later on demand in a listener
    add(actionsButton, BorderLayout.CENTER);
  }

  /**
   * Repositions the button and also reconfigure the actions.
   * 
   * @param caretOffset The caret offset at which the position is to be determined. If -1 
   * place it in the usual manner onto the button.
   */
  private void reconfigureComponentLocationAndActionsInternal(JComponent internalComponent, WSTextBasedEditorPage editorPage, int caretOffset) {
    // Initially disable the action
    quickAssistAction.setEnabled(false);
    
    // Re-add the actions
    boolean wereActionsAdded = reconfigureActions(editorPage, completionActionsManager);
            
    // The button is shown only while the component is on screen and at least one matched action
    // exists. Otherwise it is removed from its parent.
    if (internalComponent.isShowing() && wereActionsAdded) {
      quickAssistAction.setEnabled(true);
      Rectangle visibleRect = internalComponent.getVisibleRect();
      
      // Re-add the button to the top right corner.
      // It may have been removed when caret is no longer visible.
      if(getParent() == null) {
        // hideButton detaches the panel, so it is re-attached here on demand.
        internalComponent.add(this);
      }

      // Make the button visible
      int visibleXRightCorner = visibleRect.x + visibleRect.width - actionsButton.getPreferredSize().width;
      setBounds(visibleXRightCorner, visibleRect.y, getPreferredSize().width, getPreferredSize().height);
      internalComponent.repaint();
      
      // Cleared on every call, so only a caret-driven call from showChoices leaves a delta behind.
      delta = null;
      if(caretOffset != -1) {
        // If a caret offset was given, set a delta for shifting the location of the popup menu near the caret.
        ro.sync.exml.view.graphics.Rectangle mtv = editorPage.modelToViewRectangle(editorPage.getCaretOffset());
        // Make the delta relative to the visible rectangle .
        delta = new Point(mtv.x - visibleRect.x - visibleRect.width, mtv.y - visibleRect.y);
      }
      
    } else {
      // Otherwise make the AI Assistant button invisible.
      hideButton();
    }
  }

  /**
   * Set the actions applicable to the current document. Also adds some constant menu items.
   * 
   * @param editorPage                     The current editor page.
   * 
   * @param completionActionsManager       Offers access to the completion actions available.
   * 
   * @return <code>true</code> if actions matching the current document were added, otherwise <code>false</code>.
   */
  private boolean reconfigureActions(WSTextBasedEditorPage editorPage, CompletionActionsManager completionActionsManager) {
    // Now add applicable actions
    List<AbstractAction> filteredActions = new ArrayList<>();
    // Only document-matched completion actions make this true. New chat, rewrite and Preferences
    // never count.
    boolean containsSpecializedActions = false;

    if (chatStarter != null) {
      filteredActions.add(new AbstractAction(TRANSLATOR.getTranslation("New_chat")) {
        @Override
        public void actionPerformed(ActionEvent e) {
          chatStarter.start();
        }
      });
    }

    // Attempt to find the chat pseudo action ...
    Optional<PositronAIActionBase> copilotChatPseudoAction = completionActionsManager.getPseudoActions().stream().filter(
        action -> "pseudoaction.copilot.rewrite.content.based.on.instructions".equals( action.getActionDetails().getId())).findFirst(); 
    
    if(copilotChatPseudoAction.isPresent()) {

      PositronCopilotProcessContentBasedOnUserInstructionsAction copilotChatAction = (PositronCopilotProcessContentBasedOnUserInstructionsAction) 
          copilotChatPseudoAction.get();
      
      RewriteSelectionBasedOnUserInstructionsAction rewriteContentMenuAction = new RewriteSelectionBasedOnUserInstructionsAction(editorPage, copilotChatAction,
          completionActionsManager.getCompletionDetailsProvider());
      filteredActions.add(rewriteContentMenuAction);
      
      // Registered again on every rebuild under the same ID, with the newest wrapper bound to this
      // page.
      StandalonePluginWorkspace pluginWS = (StandalonePluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace();
      pluginWS.getActionsProvider()
          .registerAction(
              "rewrite_content_based_on_user_instructions",
              rewriteContentMenuAction,
              "M1 M3 R"
          );
    } 
    
    // Always added, so the menu can start with a separator when neither New chat nor rewrite
    // exists.
    addSeparatorToMenuActionsList(filteredActions);

    // Consider the completions actions. 
    List<PositronAIActionBase> complActions = completionActionsManager.getCompletionActions();
    if (complActions != null) {

      List<PositronAIActionBase> matchedActions = gatherActionsMatchedByDocumentType(editorPage, complActions);
      // Computed before sorting and separator insertion; separators never affect it.
      containsSpecializedActions = !matchedActions.isEmpty();

      // First sort
      matchedActions.sort((o1, o2) -> PREFERRED_ACTION_IDS_ORDER.indexOf(o1.getActionDetails().getId()) - PREFERRED_ACTION_IDS_ORDER.indexOf(o2.getActionDetails().getId()));

      List<PositronAIActionBase> actionsWithSeparators = addSeparatorsBetweenConsecutiveCategories(matchedActions);

      for (PositronAIActionBase positronAction : actionsWithSeparators) {
        // Null entries are the category separators produced below.
        if(positronAction != null) {
          filteredActions.add(wrapAction(editorPage, positronAction));
        } else {
          addSeparatorToMenuActionsList(filteredActions);
        }
      }
    }
    
    // With no matched actions, the separator added earlier already precedes Preferences.
    if(containsSpecializedActions) {
      // Add separator.
      addSeparatorToMenuActionsList(filteredActions);
    }
    filteredActions.add(new OpenPreferencesPageAction());

    actionsButton.setMenuActions(filteredActions);
    
    return containsSpecializedActions;
  }

  /**
   * A separator is an action filled with the <code>null</code> value. 
   * 
   * @param menuActions The list of menu actions that gets a separator added.
   */
  private void addSeparatorToMenuActionsList(List<AbstractAction> menuActions) {
    // The button's menu treats a null action as a separator.
    menuActions.add(null);
  }

  /**
   * Wrap an action, handling the selection/paragraph if applicable.
   * 
   * @param positronAction The action definition.
   * @return The wrapped action.
   */
  private AbstractAction wrapAction(WSTextBasedEditorPage editorPage, PositronAIActionBase positronAction) {
    // Apply the action given selection and other properties 
    AbstractAction actionWrapper = new AbstractAction() {

      @Override
      public void actionPerformed(ActionEvent e) {
        // The selection is adjusted when the item is clicked, not when the menu is built.
        AuthorSelectionUtil.prepareSelection(editorPage, positronAction);

        positronAction.actionPerformed(true);
      }
    };

    // Copy values from the original action.
    for (Object key : positronAction.getKeys()) {
      // Copies every key, including name, icon and description; the keys are assumed to be
      // Strings.
      actionWrapper.putValue((String) key, positronAction.getValue((String) key));
    }

    // Adjust the description in the case of the action that auto-selects content when there is no selection. 
    if(positronAction.getActionDetails().getInputContext() == InputContext.AUTO_SELECTION_DOCUMENT && editorPage instanceof WSAuthorEditorPage) {
      String description = (String) positronAction.getValue(Action.SHORT_DESCRIPTION); 
      if(description != null) {
        description += "\n\n";
      } else {
        description = "";
      }
      description += Translator.getInstance().getTranslation("No_selection_current_para");
      actionWrapper.putValue(Action.SHORT_DESCRIPTION, description);
    }
    
    return actionWrapper;
  }

  /**
   * @param matchedActions A list with the matched actions.
   * 
   * @return new list that contains embedded <code>null</code> separators between consecutive categories.
   */
  private List<PositronAIActionBase> addSeparatorsBetweenConsecutiveCategories(List<PositronAIActionBase> matchedActions) {
    List<PositronAIActionBase> actionsWithSeparators = new ArrayList<>();

    String prevCategoryID = null;
    for (PositronAIActionBase positronAIActionBase : matchedActions) {
      String currentCategoryID = positronAIActionBase.getActionDetails().getCategoryId();
      
      // No separator before the first action. A null category after a non-null one counts as new,
      // but a null previous category never does.
      boolean isNewCategory = prevCategoryID != null && !prevCategoryID.equals(currentCategoryID);
      if(isNewCategory) {
        // Add separator null
        actionsWithSeparators.add(null);
      }

      actionsWithSeparators.add(positronAIActionBase);

      prevCategoryID = currentCategoryID;
    }

    return actionsWithSeparators;
  }

  /**
   * Gathers actions that have targetDocumentTypes and targetContentType that are compatible 
   * with the current document and page.
   * 
   * @param editorPage   The current editors page.
   * @param complActions The list with all possible actions.
   * 
   * @return The list of actions that match this document type.
   */
  private List<PositronAIActionBase> gatherActionsMatchedByDocumentType(WSTextBasedEditorPage editorPage,
      List<PositronAIActionBase> complActions) {
    
    String docType = null;
    // Both document type and content type may be absent; an empty Optional is then passed to the
    // matcher.
    if(editorPage.getParentEditor().getDocumentTypeInformation() != null) {
      docType = editorPage.getParentEditor().getDocumentTypeInformation().getName();
    }
    
    Optional<String> currentDocumentType = Optional.ofNullable(docType);
    Optional<String> currentContentType = Optional.ofNullable(editorPage.getParentEditor().getContentType());

    // We expect the embedded flag to be correctly set for compatible actions.
    List<PositronAIActionBase> matchedActions = new ArrayList<>();
    for (PositronAIActionBase positronAction : complActions) {
      AIActionDetails actionDetails = positronAction.getActionDetails();
      // Matching either the document type or the content type is enough.
      boolean isActionAcceptedByDocument = ActionMatcherUtil.shouldAddAction(currentDocumentType, actionDetails)
          || ActionMatcherUtil.shouldAddAction(currentContentType, actionDetails);
      
      // Insist to have the embedded action flag set. Otherwise the action cannot be embedded.
      if (actionDetails.isEmbedAssist() && isActionAcceptedByDocument) {
        matchedActions.add(positronAction);
      }
    }
    return matchedActions;
  }

  /**
   * Frees the UI held by this button.
   */
  public void unhook() {
    // Removes the button first; listeners are removed only when an Author component was used.
    hideButton();
    
    // Remove future resize listeners. They are no longer needed.
    if(currentPageSwingComponent != null) {
      removeListenersFromCurrentPageComponent();
    }
  }

  /**
   * Remove the listeners from the current Swing component.
   */
  private void removeListenersFromCurrentPageComponent() {
    if (ancestorListener != null) {
      currentPageSwingComponent.removeAncestorListener(ancestorListener);
    }
    // Skipped when the component has no parent at unhook time.
    if (componentModificationsListener != null && currentPageSwingComponent.getParent() != null) {
      currentPageSwingComponent.getParent().removeComponentListener(componentModificationsListener);
    }
  }

  /**
   * Hides the current button.
   */
  private void hideButton() {
    Container parent = getParent();
    if (parent != null) {
      parent.remove(this);
      parent.repaint();
    }
  }

  /**
   * The URL of the current editor page. 
   * 
   * @return URL of editor page.
   */
  public URL getEditorLocation() {
    return editorPage.getParentEditor().getEditorLocation();
  }

  /**
   * Changes the reported actions.
   */
  public void refreshActions() {
    // Rebuilds only the menu; it neither repositions the button nor changes the quick assist
    // action's enabled state.
    if (actionsButton != null) {
      reconfigureActions(editorPage, completionActionsManager);
    }
  }

  /**
   * Displays the set of available AI Assistant actions.
   */
  public void showChoices() {
    // Repositions with the caret so the popup opens near it, then opens the menu programmatically.
    if (isVisible() && editorPage != null && actionsButton != null) {
      reconfigureComponentLocationAndActionsInternal(
          currentPageSwingComponent, 
          editorPage, 
          editorPage.getCaretOffset());
      
      actionsButton.doClick();
    }
  }

}
