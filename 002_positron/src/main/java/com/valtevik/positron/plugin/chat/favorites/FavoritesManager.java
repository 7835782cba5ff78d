package com.valtevik.positron.plugin.chat.favorites;

import com.valtevik.positron.plugin.util.Icons;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import ro.sync.exml.workspace.api.PluginResourceBundle;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;
import ro.sync.exml.workspace.api.standalone.ui.SplitMenuButton;

/**
 * Manages the favorites library.
 */
public class FavoritesManager {

  /**
   * Favorites values delimiter.
   */
  private static final String FAVORITES_DELIM = "###-Delim-###";
  /**
   * Add/remove to/from favorites action.
   */
  private AbstractAction addRemoveFavoritesAction;

  /**
   * Create the favorites drop-down menu.
   * 
   * @param pluginWorkspace      Oxygen plugin workspace access.
   * @param pluginResourceBundle Resource bundle.
   * @param userInputTextArea    User input text area.
   * 
   * @return The created favorites menu.
   */
  public SplitMenuButton createFavoritesDropDown(
      PluginWorkspace pluginWorkspace,
      PluginResourceBundle pluginResourceBundle, 
      JTextArea userInputTextArea) {
    // The drop-down holds the add/remove action, one item per saved prompt, and "Clear favorites".
    // Its contents are rebuilt from the stored options every time.
    SplitMenuButton addToFavorites =
        OxygenUIComponentsFactory.createSplitMenuButton(null, Icons.loadIcon("/images/XPathAdd2Favorites16.png"),
            false, false, true, false);
    addToFavorites.setToolTipText(pluginResourceBundle.getMessage("Favorites"));
    
    WSOptionsStorage optionsStorage = pluginWorkspace.getOptionsStorage();

    // "Add to favorites" action.
    createAddRemoveFavoritesAction(pluginWorkspace, pluginResourceBundle, userInputTextArea, addToFavorites,
        optionsStorage);

    // Listen to user input text changes to activate/deactivate "Add to favorites" action.
    userInputTextArea.getDocument().addDocumentListener(new DocumentListener() {

      @Override
      public void removeUpdate(DocumentEvent e) {
        // Insertions and removals both refresh the add/remove state.
        insertUpdate(e);
      }

      @Override
      public void insertUpdate(DocumentEvent e) {
        reconfigureAddRemoveFavorites(pluginWorkspace, pluginResourceBundle, addToFavorites, addRemoveFavoritesAction,
            userInputTextArea, optionsStorage);
      }
      
      // Attribute changes do not alter the text, so no refresh is needed here.
      @Override
      public void changedUpdate(DocumentEvent e) {
      }
    });
    
    // First favorites population.
    populateFavorites(userInputTextArea, addToFavorites, addRemoveFavoritesAction, optionsStorage,
        pluginResourceBundle, pluginWorkspace);
    
    return addToFavorites;
  }

  /**
   * Create the "Add/Remove to/from favorites" action.
   * 
   * @param pluginWorkspace      Oxygen plugin workspace access.
   * @param pluginResourceBundle Resource bundle.
   * @param userInputTextArea    User input text area.
   * @param addToFavorites       "Add to favorites" drop-down menu.
   * @param optionsStorage       Oxygen options storage.
   */
  private void createAddRemoveFavoritesAction(PluginWorkspace pluginWorkspace,
      PluginResourceBundle pluginResourceBundle, 
      JTextArea userInputTextArea,
      SplitMenuButton addToFavorites,
      WSOptionsStorage optionsStorage) {
    addRemoveFavoritesAction =
        new AbstractAction(pluginResourceBundle.getMessage("Add_to_favorites") + "...",
                     Icons.loadIcon("/images/XPathAdd2Favorites16.png")) {

          @Override
          public void actionPerformed(ActionEvent e) {
            // Check if user prompt is already in favorites.
            if (getAsList(optionsStorage, "oxygen.positron.plugin.favorite.prompts").contains(userInputTextArea.getText())) {
              removeFromFavorites(userInputTextArea, optionsStorage);
            } else {
              addNewFavorite(pluginWorkspace, pluginResourceBundle, userInputTextArea, optionsStorage);
            }

            reconfigureAddRemoveFavorites(pluginWorkspace, pluginResourceBundle, addToFavorites,
                addRemoveFavoritesAction, userInputTextArea, optionsStorage);
          }
        };
    // Stays disabled until the first edit of the input text triggers a reconfigure.
    addRemoveFavoritesAction.setEnabled(false);
  }
  
  
  /**
   * Reconfigure the favorites drop-down menu.
   * 
   * @param pluginWorkspace          Oxygen workspace access.
   * @param pluginResourceBundle     Resource bundle.
   * @param addToFavorites           "Add to favorites" drop-down menu.
   * @param addRemoveFavoritesAction "Add to favorites" action.
   * @param userInputTextArea        User input text area.
   * @param optionsStorage           Oxygen options storage.
   */
  private static void reconfigureAddRemoveFavorites(
      PluginWorkspace pluginWorkspace,
      PluginResourceBundle pluginResourceBundle, 
      SplitMenuButton addToFavorites,
      AbstractAction addRemoveFavoritesAction, 
      JTextArea userInputTextArea,
      WSOptionsStorage optionsStorage) {
    // Enabled first, so a prompt that is already a favorite can always be removed. Only the "add"
    // branch below disables the action, and only for empty input.
    addRemoveFavoritesAction.setEnabled(true);
    
    if (getAsList(optionsStorage, "oxygen.positron.plugin.favorite.prompts").contains(userInputTextArea.getText())) {
      addRemoveFavoritesAction.putValue(Action.NAME, pluginResourceBundle.getMessage("Remove_from_favorites"));
      addRemoveFavoritesAction.putValue(Action.SMALL_ICON, Icons.loadIcon("/images/RemoveSelected16.png"));
    } else {
      addRemoveFavoritesAction.setEnabled(!userInputTextArea.getText().isEmpty());
      addRemoveFavoritesAction
          .putValue(Action.NAME, pluginResourceBundle.getMessage("Add_to_favorites") + "...");
      addRemoveFavoritesAction
          .putValue(Action.SMALL_ICON, Icons.loadIcon("/images/XPathAdd2Favorites16.png"));
    }

    // Rebuilds the whole menu on every keystroke, because the stored lists are re-read each time.
    populateFavorites(userInputTextArea, addToFavorites, addRemoveFavoritesAction, optionsStorage,
        pluginResourceBundle, pluginWorkspace);
  }
  

  /**
   * Populate the favorites drop-down menu.
   * 
   * @param userInputTextArea        User input text area.
   * @param addToFavorites           "Add to favorites" drop-down menu.
   * @param addRemoveFavoritesAction "Add to favorites" action.
   * @param optionsStorage           oxygen options storage.
   * @param pluginResourceBundle     Resource bundle.
   * @param pluginWorkspace          Oxygen workspace access.
   */
  private static void populateFavorites(
      JTextArea userInputTextArea, 
      SplitMenuButton addToFavorites,
      AbstractAction addRemoveFavoritesAction, 
      WSOptionsStorage optionsStorage,
      PluginResourceBundle pluginResourceBundle, 
      PluginWorkspace pluginWorkspace) {
    // Clears the old items so the items added below do not pile up.
    addToFavorites.removeAll();
    
    addToFavorites.add(addRemoveFavoritesAction);
    
    
    List<String> favoritePrompts = getAsList(optionsStorage, "oxygen.positron.plugin.favorite.prompts");
    List<String> favoritePromptNames = getAsList(optionsStorage, "oxygen.positron.plugin.favorite.prompt.names");
    
    // Separators and "Clear favorites" appear only when at least one prompt is stored.
    if (!favoritePrompts.isEmpty()) {
      addToFavorites.addSeparator();
      
      // Prompts and names are paired by position. Only indices present in both lists get a menu
      // item, so extra entries in either list are not shown.
      for (int i = 0; i < favoritePromptNames.size(); i++) {
        // Effectively final copy of i, so the anonymous action can capture it.
        int index = i;
        if (i < favoritePrompts.size()) {
          addToFavorites.add(new AbstractAction(favoritePromptNames.get(i)) {
            
            {
              // The tooltip shows the full prompt text, while the item label shows only its name.
              putValue(Action.SHORT_DESCRIPTION, favoritePrompts.get(index));
            }
            
            @Override
            public void actionPerformed(ActionEvent e) {
              userInputTextArea.setText(favoritePrompts.get(index));
              reconfigureAddRemoveFavorites(pluginWorkspace, pluginResourceBundle, addToFavorites,
                  addRemoveFavoritesAction, userInputTextArea, optionsStorage);
            }
          });
        }
      }
      addToFavorites.addSeparator();
      // "Clear favorites"
      addToFavorites.add(new AbstractAction(pluginResourceBundle.getMessage("Clear_favorites") + "...",
         Icons.loadIcon("/images/RemoveAll16.png")) {
        @Override
        public void actionPerformed(ActionEvent e) {
          int result = JOptionPane.showConfirmDialog((Component) pluginWorkspace.getParentFrame(),
                  pluginResourceBundle.getMessage("Clear_favorites_confimation"),
                  pluginResourceBundle.getMessage("Clear_favorites"), JOptionPane.YES_NO_OPTION);
          if (JOptionPane.YES_OPTION == result) {
            // An empty list is stored as an empty string, which getAsList reads back as an empty
            // list.
            saveList(new ArrayList<String>(0), optionsStorage, "oxygen.positron.plugin.favorite.prompts");
            saveList(new ArrayList<String>(0), optionsStorage, "oxygen.positron.plugin.favorite.prompt.names");
            reconfigureAddRemoveFavorites(pluginWorkspace, pluginResourceBundle, addToFavorites,
                addRemoveFavoritesAction, userInputTextArea, optionsStorage);
          }
        }
      });
    }
  }
  
  
  
  /**
   * Removes current user prompt from favorite prompts.
   * 
   * @param userInputTextArea User input text area.
   * @param optionsStorage    Oxygen options storage.
   */
  private static void removeFromFavorites(
      JTextArea userInputTextArea,
      WSOptionsStorage optionsStorage) {
    String favPrompt = userInputTextArea.getText();
    // Empty input is never looked up or removed.
    if(!favPrompt.isEmpty()) {
      List<String> prompts = getAsList(optionsStorage, "oxygen.positron.plugin.favorite.prompts");
      // Removes only the first matching prompt, and then the name at the same position to keep the
      // two lists paired.
      int index = prompts.indexOf(favPrompt);
      if (index != -1) {
        prompts.remove(index);
        saveList(prompts, optionsStorage, "oxygen.positron.plugin.favorite.prompts");
        
        List<String> promptNames = getAsList(optionsStorage, "oxygen.positron.plugin.favorite.prompt.names");
        // The name is removed only if one exists at that position, which guards against a names
        // list shorter than the prompts list.
        if (index < promptNames.size()) {
          promptNames.remove(index);
        }
        saveList(promptNames, optionsStorage, "oxygen.positron.plugin.favorite.prompt.names");
      }
    }
  }
  
  /**
   * Retrieve options as list.
   * 
   * @param optionsStorage Oxygen options storage.
   * @param optionTag Option tag.
   * 
   * @return The options list.
   */
  private static List<String> getAsList(WSOptionsStorage optionsStorage, String optionTag) {
    // A missing option defaults to "". Splitting "" yields [""], and that empty piece is filtered
    // out below, giving an empty list.
    String value = optionsStorage.getOption(optionTag, "");
    
    // split drops trailing empty pieces. For example, "a###-Delim-###b###-Delim-###" gives ["a",
    // "b"].
    String[] favsPromptsArray = value.split(FAVORITES_DELIM);
    List<String> toReturn = new ArrayList<>();
    if(favsPromptsArray != null) {
      for (int i = 0; i < favsPromptsArray.length; i++) {
        // Empty pieces are skipped, and so is any entry that was saved as an empty string.
        if(!favsPromptsArray[i].isEmpty()) {
          toReturn.add(favsPromptsArray[i]);
        }
      }
    }
    return toReturn;
  }
  
  /**
   * Save a list as option value.
   * 
   * @param list Options list to save.
   * @param optionsStorage Oxygen options storage.
   * @param optionTag Option tag.
   */
  private static void saveList(List<String> list, WSOptionsStorage optionsStorage, String optionTag) {
    StringBuilder val = new StringBuilder();
    if(list != null && !list.isEmpty()) {
      for (String value : list) {
        // Each value is followed by the delimiter, so ["a", "b"] is stored as
        // "a###-Delim-###b###-Delim-###".
        val.append(value).append(FAVORITES_DELIM);
      }
    }
    
    optionsStorage.setOption(optionTag, val.toString());
  }
  
  /**
   * Add a new favorite.
   * 
   * @param pluginWorkspace      Oxygen workspace access.
   * @param pluginResourceBundle Resource bundle.
   * @param userInputTextArea    User input text area.
   * @param optionsStorage       Oxygen options storage.
   */
  private static void addNewFavorite(
      PluginWorkspace pluginWorkspace,
      PluginResourceBundle pluginResourceBundle, 
      JTextArea userInputTextArea,
      WSOptionsStorage optionsStorage) {
    // Does nothing for empty input.
    if(userInputTextArea.getDocument().getLength() > 0) {
      String favName = JOptionPane.showInputDialog(
          (Component) pluginWorkspace.getParentFrame(),
          pluginResourceBundle.getMessage("Name") + ":", 
          pluginResourceBundle.getMessage("Add_to_favorites"),
          JOptionPane.QUESTION_MESSAGE);
      // A null name means the dialog was cancelled, and nothing is saved. An empty name falls
      // back to the prompt text, so the names list stays paired with the prompts list.
      if(favName != null) {
        if (favName.isEmpty()) {
          favName = userInputTextArea.getText();
        }
        List<String> prompts = getAsList(optionsStorage, "oxygen.positron.plugin.favorite.prompts");
        // Only reached when the prompt is not already stored, because the action removes it
        // otherwise. This path therefore never adds a duplicate prompt.
        prompts.add(userInputTextArea.getText());
        saveList(prompts, optionsStorage, "oxygen.positron.plugin.favorite.prompts");
        
        List<String> promptNames = getAsList(optionsStorage, "oxygen.positron.plugin.favorite.prompt.names");
        promptNames.add(favName);
        saveList(promptNames, optionsStorage, "oxygen.positron.plugin.favorite.prompt.names");
        
      }
    }
  }
}
