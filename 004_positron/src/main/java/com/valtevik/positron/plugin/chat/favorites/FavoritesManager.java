package com.valtevik.positron.plugin.chat.favorites;

import com.google.common.annotations.VisibleForTesting;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.chat.UserInputTextHandler;
import com.valtevik.positron.plugin.util.IconsLoader;
import com.valtevik.positron.plugin.util.SecurityHelper;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;
import ro.sync.exml.workspace.api.standalone.ui.SplitMenuButton;

/**
 * This class manages displaying the favorites and adding them when needed.
 */
public class FavoritesManager {

  /**
   * The delimiter used when saving lists to plugin options.
   */
  private static final String FAVORITES_DELIM = "###-Delim-###";
  
  /**
   * Translator.
   */
  private static final Translator TRANSLATOR = Translator.getInstance();
  
  /**
   * Encryption/decryption helper.
   */
  private static final SecurityHelper SECURITY_HELPER = SecurityHelper.getInstance();
  
  /**
   * Add/remove favorites action.
   */
  private AbstractAction addRemoveFavoritesAction;

  /**
   * The component which shows the favorite prompt strings.
   */
  private SplitMenuButton favoritesComponent;
  
  /**
   * Interface to update the custom prompt editable text field from workspace.
   */
  private UserInputTextHandler userInputTextUpdater;

  private PluginWorkspace pluginWorkspace;

  private NewChatStarter newChatStarter;

  public FavoritesManager(PluginWorkspace pluginWorkspace) {
    this.pluginWorkspace = pluginWorkspace;
  }

  /**
   * Create the favorites component and add all.
   *
   * @param userInputTextUpdater For getting and updating the user's input text.
   * 
   * @return The favorites component.
   */
  public SplitMenuButton createFavoritesDropDown(UserInputTextHandler userInputTextUpdater) {
    this.userInputTextUpdater = userInputTextUpdater;
    
    // Create split menu button.
    favoritesComponent = OxygenUIComponentsFactory.createSplitMenuButton(
        null,
        IconsLoader.loadIcon("/images/XPathAdd2Favorites16.png"),
        false,
        false,
        true,
        false
    );
    
    favoritesComponent.setToolTipText(TRANSLATOR.getTranslation("Favorites"));
    
    // Disable the add/remove action by default.
    addRemoveFavoritesAction = createAddRemoveFavoritesAction(userInputTextUpdater);
    addRemoveFavoritesAction.setEnabled(false);
    // Update the split menu button when the user types/modifies some input.
    userInputTextUpdater.onTextUpdate(this::reconfigureAddRemoveFavorites);
    // Populate the favorites.
    populateFavorites();
    
    return favoritesComponent;
  }
  
  /**
   * Add a favorite prompt.
   * 
   * @param promptText  Prompt text to be saved / added.
   * @param favPromptName       Name of favorite prompt.
   * @param shouldStartNewChat Whether new chat should be started when favorite prompt is selected
   */
  public void addFavoritePrompt(String promptText, String favPromptName, boolean shouldStartNewChat) {
    addNewFavoriteToOptions(promptText, favPromptName, shouldStartNewChat);
    
    reconfigureAddRemoveFavorites();
  }
  
  /**
   * @return An add/remove favorites action that should be shown inside the favorites split menu button.
   */
  private AbstractAction createAddRemoveFavoritesAction(UserInputTextHandler userInputTextUpdater) {
    return new AbstractAction(
        TRANSLATOR.getTranslation("Add_to_favorites") + "...",
        IconsLoader.loadIcon("/images/XPathAdd2Favorites16.png")
    ) {  
      @Override
      public void actionPerformed(ActionEvent e) {
        // If the current text is already a favorite, the action removes it. This means the same
        // text can't be added twice through the action.
        if(getFavorites().contains(userInputTextUpdater.getText())) {
          // Remove from favorites.
          removeFromFavorites(userInputTextUpdater);
          
        } else {
          // Save the favorite prompt.
          if (userInputTextUpdater.getText().length() > 0) {
            addNewFavoriteToOptions(userInputTextUpdater.getText());
          }
        }
          
        // Refresh favorites
        reconfigureAddRemoveFavorites();
      }
    };
  }
  
  @VisibleForTesting
  void reconfigureAddRemoveFavorites() {
    // Remove is always enabled. Add is enabled only when there is input, as set below.
    addRemoveFavoritesAction.setEnabled(true);
    
    if(getFavorites().contains(userInputTextUpdater.getText())) {
      addRemoveFavoritesAction.putValue(Action.NAME, TRANSLATOR.getTranslation("Remove_from_favorites"));
      
      addRemoveFavoritesAction.putValue(Action.SMALL_ICON, IconsLoader.loadIcon("/images/RemoveSelected16.png"));
      
    } else {
      addRemoveFavoritesAction.setEnabled(!userInputTextUpdater.getText().isEmpty());
      addRemoveFavoritesAction.putValue(Action.NAME, TRANSLATOR.getTranslation("Add_to_favorites") + "...");
      addRemoveFavoritesAction.putValue(Action.SMALL_ICON, IconsLoader.loadIcon("/images/XPathAdd2Favorites16.png"));
    }
    
    // Refresh displayed favorites menu...
    populateFavorites();
  }
  
  /**
   * Add the favorites from the plugin options as action and add them the
   * tool-bar component.
   */
  private void populateFavorites() {
    // The menu is rebuilt from the stored options on every call.
    favoritesComponent.removeAll();
    // Always show the Add/Remove action at the top of the favorites menu.
    favoritesComponent.add(addRemoveFavoritesAction);
    // Display favorite prompts.
    List<String> favoritePrompts = getFavorites();
    List<String> favoritePromptNames = getOptionListValue("oxygen.positron.plugin.favorite.prompt.names");
    List<String> favoritePromptNewChatOptions = getOptionListValue("oxygen.positron.plugin.favorite.prompts.start.new.chat.checked.list");
    if(!favoritePrompts.isEmpty()) {
      // Separator before the list with the favorite actions.
      favoritesComponent.addSeparator();
      // Favorites live in three parallel options where the same index is the same favorite:
      // encrypted prompts, names and new-chat flags. Entries are listed by name, and a name
      // without a matching prompt is not shown.
      for (int i = 0; i < favoritePromptNames.size(); i++) {
        if (i < favoritePrompts.size()) {
          AbstractAction usePromptAction = createUsePromptAction(favoritePrompts, favoritePromptNames, favoritePromptNewChatOptions, i);
          favoritesComponent.add(usePromptAction);
        }
      }
      
      // Separator that separates favorite actions from
      // the action to clear all favorites.
      favoritesComponent.addSeparator();

      favoritesComponent.add(createClearFavoritesAction());
    }
  }

  /**
   * Create a specific action for clearing all the favorites.
   * 
   * @return An action for clearing the favorites.
   */
  private AbstractAction createClearFavoritesAction() {
    return new AbstractAction(
        TRANSLATOR.getTranslation("Clear_favorites") + "...",
        IconsLoader.loadIcon("/images/RemoveAll16.png")
    ) {
      
      @Override
      public void actionPerformed(ActionEvent e) {
        int result = JOptionPane.showConfirmDialog(
            (Component)pluginWorkspace.getParentFrame(),
            TRANSLATOR.getTranslation("Clear_favorites_confirmation"),
            TRANSLATOR.getTranslation("Clear_favorites"),
            JOptionPane.YES_NO_OPTION);
        
          // Clear the favorites.
        if (JOptionPane.YES_OPTION == result) {
          // Saving null writes an empty string, which empties each of the three lists.
          saveList(null, "oxygen.positron.plugin.favorite.prompts.encrypted");
          saveList(null, "oxygen.positron.plugin.favorite.prompt.names");
          saveList(null, "oxygen.positron.plugin.favorite.prompts.start.new.chat.checked.list");
          reconfigureAddRemoveFavorites();
        }
      }
    };
  }

  /**
   * @param favoritePrompts List with the favorite prompts strings.
   * @param favoritePromptNames The actual labels of the prompts.
   * @param favoritePromptNewChatOptions Whether new chat should be started
   *                                     when selecting favorite prompts.
   * @param index Index of the current prompt in the list.
   * 
   * @return An action for a quick FavoritePrompt for editable field.
   */
  private AbstractAction createUsePromptAction(List<String> favoritePrompts,
      List<String> favoritePromptNames, List<String> favoritePromptNewChatOptions, int index) {

    // A missing flag for this index means no new chat.
    boolean shouldStartNewChat = favoritePromptNewChatOptions.size() > index
        && Boolean.parseBoolean(favoritePromptNewChatOptions.get(index));
    return new AbstractAction(
        favoritePromptNames.get(index),
        shouldStartNewChat ? IconsLoader.loadIcon("/images/NewChat16.png") : null
    ) {
      {
        // The menu item shows the name, and its tooltip shows the full prompt text.
        putValue(
            javax.swing.Action.SHORT_DESCRIPTION,
            favoritePrompts.get(index)
        );
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        if (shouldStartNewChat && FavoritesManager.this.newChatStarter!= null) {
          FavoritesManager.this.newChatStarter.start();
        }

        // Selecting it will populate the  custom prompt input field.
        userInputTextUpdater.setText(favoritePrompts.get(index));

        reconfigureAddRemoveFavorites();
      }
    };
  }
  
  /**
   * Remove the custom prompt favorite.
   */
  private void removeFromFavorites(UserInputTextHandler userInputTextUpdater) {
    String favPrompt = userInputTextUpdater.getText();
    if (!favPrompt.isEmpty()) {
      // Delete the fav prompt and its entry from the parallel list.
      List<String> prompts = getFavorites();
      // indexOf finds the first match, so only one copy of a duplicated prompt is removed. The
      // same index is then removed from the other two lists to keep them aligned.
      int index = prompts.indexOf(favPrompt);
      if (index != -1) {
        prompts.remove(index);
        saveFavorites(prompts);
        List<String> promptNames = getOptionListValue(
            "oxygen.positron.plugin.favorite.prompt.names");
        // The bounds check allows for a parallel list shorter than the prompts list.
        if (index < promptNames.size()) {
          promptNames.remove(index);
          saveList(promptNames, "oxygen.positron.plugin.favorite.prompt.names");
        }

        List<String> promptNewChat = getOptionListValue(
            "oxygen.positron.plugin.favorite.prompts.start.new.chat.checked.list");
        if (index < promptNewChat.size()) {
          promptNewChat.remove(index);
          saveList(promptNewChat, "oxygen.positron.plugin.favorite.prompts.start.new.chat.checked.list");
        }
      }
    }
  }
  
  /**
   * @return the list of favorite prompts from the options.
   */
  private List<String> getFavorites() {
    // Read favorites from the old unencrypted option.
    List<String> favorites = getOptionListValue("oxygen.positron.plugin.favorite.prompts");
    // Legacy plaintext favorites are moved once. The old option is cleared and the same list is
    // saved encrypted, so later reads take the else branch.
    if (!favorites.isEmpty()) {
      // Moving from old non-encrypted mode to encrypted secured mode.
      pluginWorkspace.getOptionsStorage().setOption("oxygen.positron.plugin.favorite.prompts", null);
      // Save the favorites with encryption.
      saveFavorites(favorites);
    } else {
      // Read the favorite prompts that were saved encrypted.
      String value = pluginWorkspace.getOptionsStorage().getOption("oxygen.positron.plugin.favorite.prompts.encrypted", "");
      // Each stored entry ends with the delimiter. Split drops the trailing empty piece, and any
      // empty pieces are skipped. For example, "a###-Delim-###b###-Delim-###" yields [a, b].
      String[] favsPromptsArray  = value.split(FAVORITES_DELIM);
      for (int i = 0; i < favsPromptsArray.length; i++) {
        if (!favsPromptsArray[i].isEmpty()) {
          String prompt = SECURITY_HELPER.decryptText(favsPromptsArray[i]);
          // An entry that fails to decrypt is left out of the result.
          if (prompt != null) {
            favorites.add(prompt);
          }
        }
      }
    }
    return favorites;
  }
  
  /**
   * Saves the favorites in the options.
   * 
   * @param list List of favorite prompt strings.
   */
  private void saveFavorites(List<String> list) {
    StringBuilder val = new StringBuilder();
    // A null or empty list writes an empty string, which clears the stored favorites.
    if(list != null && !list.isEmpty()) {
      for(String value : list) {
        val.append(SECURITY_HELPER.encryptText(value)).append(FAVORITES_DELIM);
      }
    }
    pluginWorkspace.getOptionsStorage().setOption("oxygen.positron.plugin.favorite.prompts.encrypted", val.toString());
  }

  /**
   * @param optionTag The tag for the option.
   * @return The list of values stored in the option.
   */
  private List<String> getOptionListValue(String optionTag) {
    List<String> toReturn = new ArrayList<>();
    String value = pluginWorkspace.getOptionsStorage().getOption(optionTag, "");
    // A stored value that contains the delimiter would come back as several entries.
    String[] favsPromptsArray = value.split(FAVORITES_DELIM);
    if( favsPromptsArray != null ) {
      for (int i = 0; i < favsPromptsArray.length; i++) {
        if(!favsPromptsArray[i].isEmpty()) {
          toReturn.add(favsPromptsArray[i]);
        }
      }
    }
    return toReturn;
  }
  
  /**
   * Saves a list in the options.
   * 
   * @param list List of values to save.
   * @param optionTag The tag for the option.
   */
  private void saveList(List<String> list, String optionTag) {
    StringBuilder val = new StringBuilder();
    if(list != null && !list.isEmpty()) {
      for(String value : list) {
        val.append(value).append(FAVORITES_DELIM);
      }
    } 
    pluginWorkspace.getOptionsStorage().setOption(optionTag, val.toString());
  }
  
  /**
   * Asks the user for a name and adds a new favorite to the options.
   * 
   * @param promptText the custom prompt string.
   */
  private void addNewFavoriteToOptions(String promptText) {
    AddFavoriteDialog addFavoriteDialog = new AddFavoriteDialog();
    addFavoriteDialog.setVisible(true);

    // Any dialog result other than 1 leaves the options unchanged.
    if (1 == addFavoriteDialog.getResult()) {
      String favPromptName = addFavoriteDialog.getFavoriteName();
      addNewFavoriteToOptions(promptText, favPromptName, addFavoriteDialog.shouldStartNewChat());
    }
  }

  @VisibleForTesting
  void addNewFavoriteToOptions(String promptText, String promptName, boolean shouldStartNewChat) {
    // A null name saves nothing.
    if (promptName != null) {
      List<String> prompts = getFavorites();
      List<String> promptsNewChatOptions = getOptionListValue("oxygen.positron.plugin.favorite.prompts.start.new.chat.checked.list");

      // Prompts saved before the flag list existed get "false" padding, so the new flag lands at
      // the new prompt's index. For example, 3 prompts and 1 flag adds 2 "false" entries, and the
      // new flag goes at index 3.
      if (prompts.size() > promptsNewChatOptions.size()) {
        // Prompts saved without a new chat option get it set to false.
        int noOfPromptsWithoutOptions = prompts.size() - promptsNewChatOptions.size();
        IntStream.range(0, noOfPromptsWithoutOptions)
                .forEach(it -> promptsNewChatOptions.add(String.valueOf(Boolean.FALSE)));
      }

      // Prompt, name and flag are all appended, so the new favorite takes the last index in each
      // list.
      prompts.add(promptText);
      saveFavorites(prompts);

      List<String> promptNames = getOptionListValue("oxygen.positron.plugin.favorite.prompt.names");
      promptNames.add(promptName);
      saveList(promptNames, "oxygen.positron.plugin.favorite.prompt.names");

      promptsNewChatOptions.add(String.valueOf(shouldStartNewChat));
      saveList(promptsNewChatOptions, "oxygen.positron.plugin.favorite.prompts.start.new.chat.checked.list");
    }
  }

  /**
   * Sets new chat creator
   *
   */
  public void setNewChatCreator(NewChatStarter newChatStarter) {
    this.newChatStarter = newChatStarter;
  }
  
}
