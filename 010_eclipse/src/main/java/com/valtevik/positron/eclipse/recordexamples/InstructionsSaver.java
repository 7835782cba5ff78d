/*
 * Shows a dialog prefilled with the serialized instructions and examples, then stores the text the
 * user edited there in one of two ways. As a favorite prompt, it is added to the favorites and
 * also placed in the chat input; otherwise it is saved as a custom action whose file is then
 * opened in the workspace editor. Closing the dialog without confirming is reported as
 * CancelledByUserException.
 */
package com.valtevik.positron.eclipse.recordexamples;

import com.valtevik.positron.eclipse.chat.ChatPanel;
import com.valtevik.positron.eclipse.chat.favorites.FavoritesManager;
import com.valtevik.positron.eclipse.view.PositronAssistantPanelController;
import com.valtevik.positron.plugin.recordexamples.InstructionsWithExamples;
import com.valtevik.positron.plugin.recordexamples.PositronActionDetails;

import java.io.IOException;
import java.util.function.Supplier;

import org.eclipse.jface.window.Window;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.ecss.extensions.api.CancelledByUserException;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Saves instructions and examples as a favorite or as a Positron action, chosen in the SWT dialog.
 */
public class InstructionsSaver extends com.valtevik.positron.plugin.recordexamples.InstructionsSaver {

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(InstructionsSaver.class.getName());

  /**
   * Favorites prompts manager.
   */
  private FavoritesManager favoritesManager;

  /**
   * The chat panel, which receives the favorite prompt.
   */
  private Supplier<ChatPanel> chatPanelSupplier;

  /**
   * Constructor.
   * 
   * @param controllerSupplier Gives the controller that reloads the custom actions.
   * @param favoritesManager   Favorites prompts manager.
   * @param chatPanelSupplier  Gives the chat panel.
   */
  public InstructionsSaver(Supplier<PositronAssistantPanelController> controllerSupplier,
      FavoritesManager favoritesManager, Supplier<ChatPanel> chatPanelSupplier) {
    // The method references adapt the suppliers to the base-class constructor's parameter types,
    // so the controller and chat panel are fetched only when used, not now.
    super(controllerSupplier::get, null, chatPanelSupplier::get);
    this.favoritesManager = favoritesManager;
    this.chatPanelSupplier = chatPanelSupplier;
  }

  @Override
  public void saveAsChosenByUser(InstructionsWithExamples prompt) throws CancelledByUserException, IOException {
    InstructionsSaverDialog dialog = new InstructionsSaverDialog(serializeInstructionsWithExamples(prompt));
    // Any result other than OK, including closing the window, aborts the save.
    if (dialog.open() != Window.OK) {
      throw new CancelledByUserException();
    }
    String promptTextFromDlg = dialog.getInstructionsText();
    // Any mode other than favorite prompt takes the action branch.
    if (dialog.getInstructionsSavingModeChosenByUser() == InstructionsSaverDialog.InstructionsSavingMode.AS_FAVORITE_PROMPT) {
      favoritesManager.addFavoritePrompt(promptTextFromDlg, dialog.getFavoritePromptName(), true);
      chatPanelSupplier.get().setUserInput(promptTextFromDlg);
    } else {
      PositronActionDetails positronActionDetails = dialog.getPositronActionDetails();
      // The action type is read from the dialog separately and copied onto the details before
      // saving.
      positronActionDetails.setActionType(dialog.getUserActionType());
      // The dialog text is deserialized, so edits made in the dialog are what gets saved.
      saveAsPositronAction(deserializeInstructionsWithExamplesText(promptTextFromDlg), positronActionDetails);
      try {
        // The action is already saved here, so a failure to open its file is only logged.
        PluginWorkspaceProvider.getPluginWorkspace().open(positronActionDetails.getActionFile().toURI().toURL(), "Text");
      } catch (IOException e) {
        LOGGER.error(e.getMessage(), e);
      }
    }
  }
}
