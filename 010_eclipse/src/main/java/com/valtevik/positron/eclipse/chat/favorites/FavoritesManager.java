package com.valtevik.positron.eclipse.chat.favorites;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.eclipse.utils.IconsLoader;
import com.valtevik.positron.eclipse.utils.PopupMenuAction;
import com.valtevik.positron.plugin.chat.favorites.NewChatStarter;
import com.valtevik.positron.plugin.util.SecurityHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

import ro.sync.exml.workspace.api.PluginWorkspace;

/**
 * Favorites manager used for managing favorite prompts (add, remove, clear). 
 * Favorite prompts are stored in user workspace options storage (<code>oxygen.positron.plugin.favorite.prompts.encrypted</code>).
 * 
 * Prompt string are stored using user defined separator: <code>###-Delim-###</code>.
 * 
 *
 */
public class FavoritesManager extends PopupMenuAction {

  /**
   * User defined field delimiter.
   */
  private static final String FAVORITES_DELIM = "###-Delim-###";

  // Translator instance.
  private static final Translator TRANSLATOR = Translator.getInstance();
  
  /**
   * Security util used for encryption and decryption.
   */
  private static final SecurityHelper SECURITY_HELPER = SecurityHelper.getInstance();
  
  /**
   * Add/remove selected text to/from the Favorites.
   */
  private Action addRemoveFavoritesAction;

  /**
   * Clear the favorites list.
   */
  private Action clearFavoritesAction;

  /**
   * List of favorites actions individually configured.
   */
  private final List<Action> favoritesActions = new ArrayList<>();

  /**
   * The text input field.
   */
  private StyledText userInputTextArea;
  
  /**
   * The plugin workspace.
   */
  private PluginWorkspace pluginWorkspace;
  
  /**
   * New chat starter.
   */
  private NewChatStarter newChatStarter;
  
  /**
   * Constructor.
   * 
   * @param pluginWorkspace The plugin workspace.
   * @param userInputTextArea The text input field.
   */
  public FavoritesManager(PluginWorkspace pluginWorkspace, StyledText userInputTextArea) {
    super(TRANSLATOR.getTranslation("Favorites"), IconsLoader.loadIcon("/images/XPathAdd2Favorites16.png"));
    this.pluginWorkspace = pluginWorkspace;
    this.userInputTextArea = userInputTextArea;

    // Initialize the "Add/Remove favorites" action
    addRemoveFavoritesAction = new Action(TRANSLATOR.getTranslation("Add_to_favorites") + "..." , IconsLoader.loadIcon("/images/XPathAdd2Favorites16.png")) {
      @Override
      public void run() {
        // Toggles the entry. Text that is already a favorite is removed; other non-empty text
        // opens the name dialog; empty text changes nothing.
        if (getFavorites().contains(userInputTextArea.getText())) {
          // Remove from favorites
          removeFromFavorites(userInputTextArea);
        } else if (userInputTextArea.getText().length() > 0){
          // Add it
          addNewFavoriteToOptions(userInputTextArea.getText());
        }
        // Runs after either branch so the label, icon and favorites entries match the stored
        // state.
        reconfigureAddRemoveFavorites();
      }
    };
    
    // Initialize the "Clear favorites list" action.
    clearFavoritesAction = new Action(TRANSLATOR.getTranslation("Clear_favorites") + "..." , IconsLoader.loadIcon("/images/RemoveAll16.png")) {
      @Override
      public void run() {
        if (MessageDialog.openConfirm(
                  null, 
                  TRANSLATOR.getTranslation("Clear_favorites_confirmation"), 
                  TRANSLATOR.getTranslation("Clear_favorites"))) {
          // Clear the options and reload configured actions.
          saveList(null, "oxygen.positron.plugin.favorite.prompts.encrypted");
          saveList(null, "oxygen.positron.plugin.favorite.prompt.names");
          saveList(null, "oxygen.positron.plugin.favorite.prompts.start.new.chat.checked.list");
          reconfigureAddRemoveFavorites();
        }
      }  
    };
    
    // Every edit re-reads and decrypts the stored favorites to decide between the Add and Remove
    // labels.
    userInputTextArea.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent e) {
        reconfigureAddRemoveFavorites();
      }
    });
  }
  
  /* (non-Javadoc)
   * @see com.valtevik.positron.eclipse.utils.PopupMenuAction#repopulateActionsList(java.util.List)
   */
  @Override
  public List<Object> repopulateActionsList(List<Object> existingActions) {
    // The add/remove action is always listed. The favorites and the clear action follow only when
    // at least one favorite exists, with null entries between the groups.
    existingActions.clear();
    existingActions.add(addRemoveFavoritesAction);

    // Add all dynamic configured favorites actions
    if (!favoritesActions.isEmpty()) {
      existingActions.add(null);
      existingActions.addAll(favoritesActions);
      existingActions.add(null);
      existingActions.add(clearFavoritesAction);
    }
    
    return existingActions;
  }
  
  /**
   * Add favorite prompt.
   * @param promptText The prompt text.
   * @param favPromptName The favorite prompt name.
   * @param shouldStartNewChat <code>true</code> if prompt should trigger new chat.
   * @see @ref{@link AddFavoriteDialog} 
   */
  public void addFavoritePrompt(String promptText, String favPromptName, boolean shouldStartNewChat) {
    // Adds a favorite without opening the name dialog.
    addNewFavoriteToOptions(promptText, favPromptName, shouldStartNewChat);
    reconfigureAddRemoveFavorites();
  }
  
  /**
   * Reconfigure the "Add/Remove favorites" action.
   */
  private void reconfigureAddRemoveFavorites() {
    // Remove stays enabled. Add is enabled only for non-empty input.
    addRemoveFavoritesAction.setEnabled(true);
    if (getFavorites().contains(userInputTextArea.getText())) {
      addRemoveFavoritesAction.setText(TRANSLATOR.getTranslation("Remove_from_favorites"));
      addRemoveFavoritesAction.setImageDescriptor(IconsLoader.loadIcon("/images/RemoveSelected16.png"));
    } else {
      addRemoveFavoritesAction.setEnabled(!userInputTextArea.getText().isEmpty());
      addRemoveFavoritesAction.setText(TRANSLATOR.getTranslation("Add_to_favorites") + "...");
      addRemoveFavoritesAction.setImageDescriptor(IconsLoader.loadIcon("/images/XPathAdd2Favorites16.png"));
    }
    populateFavorites();
  }

  /**
   * Populate favorites menu actions.
   */
  private void populateFavorites() {
    // Entry i pairs prompt i with name i. The loop runs over the names but skips indexes past the
    // prompt count, so it builds min(names, prompts) entries.
    favoritesActions.clear();
    List<String> favoritePrompts = getFavorites();
    List<String> favoritePromptNames = getOptionListValue("oxygen.positron.plugin.favorite.prompt.names");
    List<String> favoritePromptNewChatOptions = getOptionListValue("oxygen.positron.plugin.favorite.prompts.start.new.chat.checked.list");
    if (!favoritePrompts.isEmpty()) {
      // Create a new menu action for each favorite with different name.
      for (int i = 0; i < favoritePromptNames.size(); i++) {
        // Trick on saves to have same dimension.
        if (i < favoritePrompts.size()) {
          Action usePromptAction = createUsePromptAction(favoritePrompts, favoritePromptNames, favoritePromptNewChatOptions, i);
          favoritesActions.add(usePromptAction);
        }
      }
    }

  }

  /**
   * Create use <code>i<code> favorite prompt.
   * @param favoritePrompts List with favorite prompts saved in options manager.
   * @param favoritePromptNames List with favorite prompts names saved in options manager.
   * @param favoritePromptNewChatOptions List with favorite prompts <code>new chat</code> checkbox options saved in options manager.
   * @param i Position of prompt in prompts list.
   * @return The action.
   */
  private Action createUsePromptAction(
      List<String> favoritePrompts,
      List<String> favoritePromptNames, 
      List<String> favoritePromptNewChatOptions, 
      int i) {
    
    // A missing flag counts as false. With 3 prompts and 2 flags, the third entry neither starts a
    // chat nor shows the new-chat icon.
    boolean shouldStartNewChat = favoritePromptNewChatOptions.size() > i 
        && Boolean.parseBoolean(favoritePromptNewChatOptions.get(i));
    
    return new Action(favoritePromptNames.get(i), shouldStartNewChat ? IconsLoader.loadIcon("/images/NewChat16.png") : null) {

      {
        // Tooltip has prompt text
        setToolTipText(favoritePrompts.get(i));
      }
      
      @Override
      public void run() {
        // The new chat is started before the prompt text is set. Without a configured starter, the
        // flag is ignored.
        if(shouldStartNewChat && newChatStarter != null) {
          newChatStarter.start();
        }
        userInputTextArea.setText(favoritePrompts.get(i));
        reconfigureAddRemoveFavorites();
      }
    };
  }

  /**
   * Remove the current input text from the favorites.
   * @param userInputTextArea Text area with user input.
   */
  private void removeFromFavorites(StyledText userInputTextArea) {
    String favPrompt = userInputTextArea.getText();
    if (!favPrompt.isEmpty()) {
      List<String> prompts = getFavorites();
      // Remove the selected item.
      int index = prompts.indexOf(favPrompt);
      if (index != -1) {
        // Remove prompt
        prompts.remove(index);
        // Save favorites without deleted item
        saveFavorites(prompts);
        // Remove favorite name
        List<String> promptNames = getOptionListValue("oxygen.positron.plugin.favorite.prompt.names");
        // The names and flags lists can be shorter than the prompts list, so they are trimmed only
        // when that index exists.
        if (index < promptNames.size()) {
          promptNames.remove(index);
          // Save changes on names list
          saveList(promptNames, "oxygen.positron.plugin.favorite.prompt.names");
        }
        // Remove new chat option
        List<String> promptNewChat = getOptionListValue("oxygen.positron.plugin.favorite.prompts.start.new.chat.checked.list");
        if (index < promptNewChat.size()) {
          promptNewChat.remove(index);
          // Save changes on new chat option list
          saveList(promptNewChat, "oxygen.positron.plugin.favorite.prompts.start.new.chat.checked.list");
        }
      }
    }
  }

  /**
   * Get the list of favorites prompts.
   * @return The list of favorites prompts.
   */
  private List<String> getFavorites() {
    // Migration step: if the legacy plain-text option holds entries, it is cleared and those
    // entries are written as the encrypted option, replacing its value.
    List<String> favorites = getOptionListValue("oxygen.positron.plugin.favorite.prompts");
    if (!favorites.isEmpty()) {
      // Remove old option.
      pluginWorkspace.getOptionsStorage().setOption("oxygen.positron.plugin.favorite.prompts", null);
      // Recreate the favorite prompts list without plain text.
      saveFavorites(favorites);
    } else {
      // Retrieve list with favorite prompts from options manager.
      String value = pluginWorkspace.getOptionsStorage().getOption("oxygen.positron.plugin.favorite.prompts.encrypted", "");
      // Empty segments are skipped, and entries that fail to decrypt (null) are dropped.
      String[] favsPromptsArray = value.split(FAVORITES_DELIM);
      for (int i = 0; i < favsPromptsArray.length; i++) {
        if (!favsPromptsArray[i].isEmpty()) {
          // Decrypt prompt
          String prompt = SECURITY_HELPER.decryptText(favsPromptsArray[i]);
          // Add the prompt to the list if decryption was successful
          if (prompt != null) {
            favorites.add(prompt);
          }
        }
      }
    }
    return favorites;
  }

  /**
   * Save favorite prompts array list into options tag (encrypted).
   * @param list The list of prompts.
   */
  private void saveFavorites(List<String> list) {
    // Every entry is followed by the delimiter, so [a, b] is stored as
    // "E(a)###-Delim-###E(b)###-Delim-###". A null or empty list stores "".
    StringBuilder val = new StringBuilder();
    if (list != null && !list.isEmpty()) {
      for (String string : list) {
        String encryptPrompt = SECURITY_HELPER.encryptText(string);
        val.append(encryptPrompt).append(FAVORITES_DELIM);
      }
    }
    pluginWorkspace.getOptionsStorage().setOption("oxygen.positron.plugin.favorite.prompts.encrypted", val.toString());
  }

  /**
   * Retrieve and build context aware prompts option list.
   * @param optionTag The name/tag associated to the stored list.
   * @return A context aware list.
   */
  private List<String> getOptionListValue(String optionTag) {
    List<String> toReturn = new ArrayList<>();
    // Retrieve the stored list from options manager.
    String value = pluginWorkspace.getOptionsStorage().getOption(optionTag, "");
    // Trailing and empty segments are discarded, so "" or a value made only of delimiters yields
    // an empty list.
    String[] favsPromptsArray = value.split(FAVORITES_DELIM);
    if (favsPromptsArray != null) {
      for (int i = 0; i < favsPromptsArray.length; i++) {
        if (!favsPromptsArray[i].isEmpty()) {
          toReturn.add(favsPromptsArray[i]);
        }
      }
    }
    return toReturn;
  }

  /**
   * Save array list into options tag (used for favorite prompts names and new chat checked options).
   * @param list The list to save.
   * @param optionTag The name/tag associated to the stored list.
   */
  private void saveList(List<String> list, String optionTag) {
    // Same format as saveFavorites, but the values are stored unencrypted.
    StringBuilder val = new StringBuilder();
    if (list != null && !list.isEmpty()) {
      for (String string : list) {
        val.append(string).append(FAVORITES_DELIM);
      }
    }
    pluginWorkspace.getOptionsStorage().setOption(optionTag, val.toString());
  }
  
  /**
   * Add new prompt to the favorites, using <code>promptText</code>
   * 
   * @param promptText The prompt text.
   */
  private void addNewFavoriteToOptions(String promptText) {
    // Open dialog to retrieve favorite prompt details from user
    AddFavoriteDialog addFavoriteDialog = new AddFavoriteDialog(userInputTextArea.getShell());
    // Cancel or closing the dialog adds nothing.
    if (Window.OK == addFavoriteDialog.open()) {
      // Retrieve user favorite prompt name
      String favPromptName = addFavoriteDialog.getFavoriteName();
      addNewFavoriteToOptions(promptText, favPromptName, addFavoriteDialog.shouldStartNewChat());
    }
  }
  
  /**
   * Add new prompt to the favorites, using <code>promptText</code>
   * 
   * @param promptText The prompt text.
   * @param promptName The prompt name.
   * @param shouldStartNewChat <code>true</code> if prompt should trigger new chat, otherwise <code>false</code>.
   * @see @ref {@link AddFavoriteDialog} 
   */
  private void addNewFavoriteToOptions(String promptText, String promptName, boolean shouldStartNewChat) {
    // A null name adds nothing, which is the case when the dialog's name field was never edited.
    if (promptName != null) {
      
      List<String> prompts = getFavorites();
      List<String> promptsNewChatOptions = getOptionListValue("oxygen.positron.plugin.favorite.prompts.start.new.chat.checked.list");
      // Pads the flags with "false" so the new flag lands at the new prompt's index. For example,
      // 3 prompts and 1 flag get 2 pads, and the new flag and prompt both sit at index 3.
      if(prompts.size()>promptsNewChatOptions.size()) {
        // If there are prompts without options fill them by default.
        int noOfPromptsWithoutOptions = prompts.size()-promptsNewChatOptions.size();
        IntStream.range(0, noOfPromptsWithoutOptions).forEach(it -> promptsNewChatOptions.add(String.valueOf(Boolean.FALSE)));
      }
      
      // Add the new prompt to the list
      prompts.add(promptText);
      // Save the prompts list encrypted
      saveFavorites(prompts);

      // Add the favorite name
      List<String> promptNames = getOptionListValue("oxygen.positron.plugin.favorite.prompt.names");
      // The names list is not padded, so it stays aligned with the prompts only if it already
      // matched their count.
      promptNames.add(promptName);
      // Save the favorite names
      saveList(promptNames, "oxygen.positron.plugin.favorite.prompt.names");
      
      // Add new chat option
      promptsNewChatOptions.add(String.valueOf(shouldStartNewChat));
      // Save the new chat options
      saveList(promptsNewChatOptions, "oxygen.positron.plugin.favorite.prompts.start.new.chat.checked.list");

    }
  }

  /**
   * Configure the starter used to trigger a new chat in the caller context.
   * @param newChatStarter The new chat starter.
   * @see @ref {@link AddFavoriteDialog} 
   */
  public void setNewChatCreator(NewChatStarter newChatStarter) {
    // Optional. While it is unset, new-chat favorites only fill the input field.
    this.newChatStarter = newChatStarter;
  }
   
}
