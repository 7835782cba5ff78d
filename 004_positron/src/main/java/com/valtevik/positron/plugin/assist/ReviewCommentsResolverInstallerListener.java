package com.valtevik.positron.plugin.assist;

import com.valtevik.positron.core.actions.types.PositronResolveCommentsAction;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.util.PositronOptionsUtil;
import com.valtevik.positron.plugin.EditorChangeListenerBase;
import com.valtevik.positron.plugin.completion.CompletionActionsManager;
import com.valtevik.positron.plugin.util.IconsLoader;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import ro.sync.ecss.extensions.api.AuthorAccess;
import ro.sync.ecss.extensions.api.AuthorReviewController;
import ro.sync.ecss.extensions.api.callouts.CalloutActionsProvider;
import ro.sync.ecss.extensions.api.highlights.AuthorPersistentHighlight;
import ro.sync.ecss.extensions.api.review.ReviewActionsProvider;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;
import ro.sync.exml.workspace.api.editor.page.text.WSTextEditorPage;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Listener for adding the custom actions to the callout and review contextual menus.
 */
public class ReviewCommentsResolverInstallerListener extends EditorChangeListenerBase {
  
  /**
   * The name of the action to remove a review comment.
   */
  private static final String REMOVE_COMMENTS_ACTION_NAME = "Review_remove_comment";
  
  /**
   * The actions provider for the callouts
   */
  private CalloutActionsProvider calloutActProvider;
  
  /**
   * The context actions provider in text and author review sections
   */
  private ReviewActionsProvider reviewActProvider;
  
  /**
   * The last page
   */
  private WSAuthorEditorPage lastPage;
  /**
   * If <code>true</code>, the install/uninstall process is enabled.
   */
  private boolean isEnabled = PositronOptionsUtil.isPositronEnabled();
  
  /**
   * The completion actions manager.
   */
  private final CompletionActionsManager completionActionsManager;

  /**
   * Constructor.
   * 
   * @param pluginWS Plugin workspace access.
   * @param completionActionsManager Completion actions manager.
   */
  public ReviewCommentsResolverInstallerListener(StandalonePluginWorkspace pluginWS,
      CompletionActionsManager completionActionsManager) {
    super(pluginWS);
    this.completionActionsManager = completionActionsManager;
    
    // The action instance may change on reload. Uninstalling first removes the providers that
    // capture the old action; installing alone would overwrite the fields and leave the old
    // providers registered.
    completionActionsManager.addReloadActionListener(() -> {
      if (isEnabled && lastPage != null) {
        // Re-install the action to update reference.
        uninstall(lastPage);
        install(lastPage);
      }
    });
  }
  
  /**
   * Install the "Resolve comments" action providers.
   * 
   * @param authorPage Author page.
   */
  private void install(WSAuthorEditorPage authorPage) {
    Optional<PositronResolveCommentsAction> resolveCommentsActionOpt = completionActionsManager.getHiddenFromSideViewResolveCommentsAction(); 
    // Without the action nothing is installed and both provider fields keep their previous values.
    if (resolveCommentsActionOpt.isPresent()) {
      AuthorReviewController reviewController = authorPage.getAuthorAccess().getReviewController();
  
      // Install the callout actions provider
      calloutActProvider = createCalloutProvider(authorPage, resolveCommentsActionOpt.get());
      reviewController.getAuthorCalloutsController().addCalloutActionsProvider(calloutActProvider);
      
      // Install the review actions provider
      reviewActProvider = createReviewActionsProvider(resolveCommentsActionOpt.get());
      reviewController.getAuthorReviewViewController().addReviewActionsProvider(reviewActProvider);
    }
  }
  
  /**
   * @param resolveCommentsAction The "Resolve Comments" action.
   * @return The actions provider used for the action installation in the "Review" section.
   **/ 
  private ReviewActionsProvider createReviewActionsProvider(PositronResolveCommentsAction resolveCommentsAction) {
    return new ReviewActionsProvider() {
      
      @SuppressWarnings("serial")
      @Override
      public void customizeContextualMenuActions(AuthorAccess authorAccess,
          AuthorPersistentHighlight[] selectedHighlights, Object popupMenu) {
        if (popupMenu instanceof JPopupMenu) {
          JPopupMenu actionsMenu = (JPopupMenu) popupMenu;
          // The plural label is used only when more than one highlight is selected.
          AbstractAction newAction = new AbstractAction(
              Translator.getInstance().getTranslation(selectedHighlights.length > 1 ? 
                  "AI_Resolve_Comments_Action_Name" : "AI_Resolve_Comment_Action_Name")) {
            @Override
            public void actionPerformed(ActionEvent e) {
              // Every highlight is followed by a newline. Since a comment entry already ends in
              // one, comments "a" and "b" give "Comment:a\n\nComment:b\n\n".
              StringBuilder comments = new StringBuilder();
              for (AuthorPersistentHighlight comm : selectedHighlights) {
                comments.append(mapToString(comm)).append('\n');
              }
              resolveCommentsAction.setCommentsToBeResolved(comments.toString());
              resolveCommentsAction.actionPerformed(e);
            }
          };
          newAction.putValue(
              Action.SMALL_ICON, 
              IconsLoader.loadIcon("/images/DockableFramePositron16.png"));
          newAction.putValue(
              Action.SHORT_DESCRIPTION, 
              resolveCommentsAction.getActionDetails().getDescription());
          // The match uses the translated name, so the new item lands right after the localized
          // remove comment item.
          insertActionAfter(
              actionsMenu, 
              Translator.getInstance().getTranslation(REMOVE_COMMENTS_ACTION_NAME), 
              newAction);
        }
      }
    };
  }
  
  /**
   * @param authorPage The author page.
   * @param resolveCommentsAction The "Resolve Comments" action.
   * @return The actions provider used for the action installation in the "Callout" section.
   **/ 
  private CalloutActionsProvider createCalloutProvider(WSAuthorEditorPage authorPage, PositronResolveCommentsAction resolveCommentsAction) {
    return new CalloutActionsProvider() {
      
      @SuppressWarnings("serial")
      @Override
      public List<AbstractAction> getActions(AuthorAccess authorAccess, AuthorPersistentHighlight highlight,
          List<AbstractAction> defaultActionsList) {
        List<AbstractAction> menuActions = new ArrayList<>();
        AbstractAction newAction = new AbstractAction(Translator.getInstance().getTranslation(
            "AI_Resolve_Comment_Action_Name")) {
          @Override
          public void actionPerformed(ActionEvent e) {
            
            // The highlight end is treated as inclusive, so a highlight at 10..20 is covered only
            // by a selection from 10 or earlier through 21 or later. Otherwise exactly the comment
            // range is selected before the action runs.
            boolean isContentFromCommentUnselected = authorPage.getSelectionStart() > highlight.getStartOffset()
                || authorPage.getSelectionEnd() < highlight.getEndOffset() + 1;
            
            if (isContentFromCommentUnselected) {
              authorPage.select(highlight.getStartOffset(), highlight.getEndOffset() + 1);
            }
            
            StringBuilder comments = new StringBuilder();
            comments.append(mapToString(highlight));
            resolveCommentsAction.setCommentsToBeResolved(comments.toString());
            resolveCommentsAction.actionPerformed(e);
          }
        };
        newAction.putValue(
            Action.SMALL_ICON, 
            IconsLoader.loadIcon("/images/DockableFramePositron16.png"));
        newAction.putValue(
            Action.SHORT_DESCRIPTION, 
            resolveCommentsAction.getActionDetails().getDescription());
        
        int position = getPositronToInsertAction(defaultActionsList);
        
        // A new list is returned, and the default list is never modified.
        menuActions.addAll(defaultActionsList);
        if (position != -1) {
          menuActions.add(position, newAction);
        } else {
          // Without the remove action, the new action goes at the end, preceded by a null entry.
          menuActions.add(null);
          menuActions.add(newAction);
        }
        
        return menuActions;
      }
      
      /**
       * Get the position in which to insert the Positron action.
       * 
       * @param defaultActionsList The default actions list.
       * 
       * @return The position or -1.
       */
      private int getPositronToInsertAction(List<AbstractAction> defaultActionsList) {
        int position = -1;
        for (int i = 0; i < defaultActionsList.size(); i++) {
          AbstractAction currentAction = defaultActionsList.get(i);
          // Null entries are skipped. The position is right after the translated remove comment
          // action, or -1 if that action is absent.
          if (currentAction != null
              && Objects.equals(
                  Translator.getInstance().getTranslation(REMOVE_COMMENTS_ACTION_NAME),
                  currentAction.getValue(Action.NAME))) {
            position = i + 1;
            break;
          }
        }
        return position;
      }
    };
  }
  
  /**
   * Uninstalls components from an author page.
   * 
   * @param authorPage Author page.
   */
  private void uninstall(WSAuthorEditorPage authorPage) {
    AuthorReviewController reviewController = authorPage.getAuthorAccess().getReviewController();
    if (reviewActProvider != null) {
      reviewController.getAuthorReviewViewController().removeReviewActionsProvider(reviewActProvider);
      reviewActProvider = null;
    }
    
    if (calloutActProvider != null) {
      reviewController.getAuthorCalloutsController().removeCalloutActionsProvider(calloutActProvider);
      calloutActProvider = null;
    }
  }
  
  /**
   * Maps the author persistent highlights to String representation
   * 
   * @param highlight Selected highlights
   * @return the comment or custom highlight as string representation
   */
  private static String mapToString(AuthorPersistentHighlight highlight) {
    StringBuilder ret = new StringBuilder();

    // Custom highlights are appended using their string form. Other types contribute only a
    // non-empty "comment" property, so a missing or empty comment adds nothing.
    if (highlight.getType() != AuthorPersistentHighlight.PersistentHighlightType.CUSTOM_HIGHLIGHT) {
      String authorComment = highlight.getProperty("comment");
      if (authorComment != null && authorComment.length() > 0) {
        ret.append("Comment:").append(authorComment).append("\n");
      }
    } else {
      ret.append(highlight);
    }
    return ret.toString();
  }
  
  /**
   * Searches the popup for the menu item with the given action command and inserts the new action after it.
   * If no such menu item is found, then a separator is appended and the action following it.
   * 
   * @param popupMenu Popup menu to insert the action.
   * @param actionName The actions name to search initially for.
   * @param newAction New action to insert.
   */
  private static void insertActionAfter(JPopupMenu popupMenu, String actionName, AbstractAction newAction) {
    int indexToInsert = -1;
    for(int i = 0; i < popupMenu.getComponentCount(); ++i) {
      if (popupMenu.getComponent(i) instanceof JMenuItem) {
        JMenuItem menuItem = (JMenuItem) popupMenu.getComponent(i);
        // When no action command is set, JMenuItem returns its text, so matching by command also
        // matches by label.
        if(actionName.equals(menuItem.getActionCommand())) {
          indexToInsert = i + 1;
          break;
        }
      }
    }
    
    if(indexToInsert != -1) {
      popupMenu.insert(new JMenuItem(newAction), indexToInsert);
    } else {
      // append a separator and the action
      popupMenu.addSeparator();
      popupMenu.add(newAction);
    }
  }

  @Override
  protected void doHook(WSAuthorEditorPage authorPage) {
    // The page is recorded even while disabled, so enableInstaller can install on it later.
    lastPage = authorPage;
    
    if (isEnabled) {
      install(authorPage);
    }
  }

  @Override
  protected void doHook(WSTextEditorPage hookedPage) {
    // Not needed
  }

  @Override
  protected void doUnhook(WSAuthorEditorPage authorPage) {
    // The page is cleared so that later enable, disable or reload calls do not touch an unhooked
    // page.
    lastPage = null;
    if (isEnabled) {
      uninstall(authorPage);
    }
  }

  @Override
  protected void doUnhook(WSTextEditorPage hookedPage) {
    // Not needed
  }
  
  /**
   * Disable the installer and uninstall the actions.
   */
  public void disableInstaller() {
    // The flag is cleared first, so a reload that happens afterwards does not reinstall the
    // providers.
    isEnabled = false;
    
    // Uninstall actions
    if (lastPage != null) {
      uninstall(lastPage);
    }
  }
  
  /**
   * Enables the installer and install the actions.
   */
  public void enableInstaller() {
    isEnabled = true;

    // Install actions
    if (lastPage != null) {
      install(lastPage);
    }
  }
}
