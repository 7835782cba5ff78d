package com.valtevik.positron.plugin.assist;

import com.google.common.annotations.VisibleForTesting;
import com.valtevik.positron.core.AICompletionDetailsProvider;
import com.valtevik.positron.core.actions.types.PositronCopilotProcessContentBasedOnUserInstructionsAction;
import com.valtevik.positron.core.plugin.Translator;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;

import ro.sync.exml.workspace.api.editor.page.WSTextBasedEditorPage;

/**
 * Action for initiating the rewrite of the selected content based on the user instructions.
 */
public class RewriteSelectionBasedOnUserInstructionsAction extends AbstractAction {
  
  /**
   * The chat message action.
   */
  private PositronCopilotProcessContentBasedOnUserInstructionsAction copilotChatMessageAction;
  /**
   * The current editor page. 
   */
  private WSTextBasedEditorPage editorPage;
  /**
   * Object used for the communication with the selected provider.
   */
  private AICompletionDetailsProvider aiCompletionProvider;
  
  /**
   * Constructor.
   * 
   * @param editorPage The current editor page.
   * @param positronAction The Positron action.
   * @param aiCompletionProvider Object used for the communication with the selected provider.
   */
  public RewriteSelectionBasedOnUserInstructionsAction(
      WSTextBasedEditorPage editorPage,
      PositronCopilotProcessContentBasedOnUserInstructionsAction positronAction,
      AICompletionDetailsProvider aiCompletionProvider) {
    super(Translator.getInstance().getTranslation("Rewrite_content") + "...");
    this.editorPage = editorPage;
    this.copilotChatMessageAction = positronAction;
    this.aiCompletionProvider = aiCompletionProvider;
    Translator translator = Translator.getInstance();
    putValue(SHORT_DESCRIPTION, 
        translator.getTranslation("Rewrite_content_description") + "\n\n"
        + translator.getTranslation("No_selection_current_para"));
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // The selection must exist before the dialog is built, because its placement depends on
    // whether the whole content is selected.
    prepareSelection();
    //Create the prompt dialog.
    InplacePromptDialog dlg = new InplacePromptDialog(editorPage, aiCompletionProvider);
    // The dialog is non-modal, so this returns at once. The listener added next still receives
    // windowClosed, since both send and cancel end in dispose().
    dlg.setVisible(true);
    dlg.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosed(WindowEvent e) {
        int result = dlg.getResult();
        if(result == InplacePromptDialog.RESULT_OK) {
          String userInstructions = dlg.getUserInstructions();
          // Only non-blank instructions are passed on; a cancelled or empty prompt does nothing.
          if(userInstructions != null && !userInstructions.isBlank()) {
            copilotChatMessageAction.actionPerformedWithDirectInsertionInEditor(userInstructions);
          }
        }
      }
    });
  }

  /**
   * Verifies if the user has a selection in the editor and performs selection in case there is none. 
   */
  @VisibleForTesting
  void prepareSelection() {
    AuthorSelectionUtil.prepareSelection(editorPage, copilotChatMessageAction);
  }
}
