package com.valtevik.positron.actions;

import com.valtevik.positron.core.actions.types.PositronAIActionBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Utility class for storing the ID of an action that was just executed.
 * <p>Useful in other places for quick re-execution/configuration of recently used action.</p>
 */
public final class RecentlyUsedActionsOptionsStorageUtil {
  
  /**
   * Max number of recently used actions to be stored.
   */
  private static final int MAX_RECENTLY_USED_ACTIONS = 5;
  
  /**
   * Used as separator between action ID and action parameter when storing a action id
   *  and parameters, so that later those can be easily retrieved by this separator
   */
  static final String RECENTLY_USED_ACTION_ID_AND_PARAMS_SEPARATOR = "%#%#%";
  /**
   * Used as separator between action parameters when storing a action id
   *  and parameters, so that later those can be easily retrieved by this separator
   */
  static final String RECENTLY_USED_ACTION_PARAMS_SEPARATOR = "$$%%$$";
  
  /**
   * Used as separator between values of the same action parameter when storing a action id
   *  and parameters, so that later those can be easily retrieved by this separator
   */
  private static final String RECENTLY_USED_ACTION_PARAM_VALS_SEPARATOR = "--$$$--"; 
  
  /**
   * Constructor 
   */
  private RecentlyUsedActionsOptionsStorageUtil() {
    // Also stops instantiation through reflection.
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
  
  /**
   * Add to the recently used the id of the action being executed.
   * 
   * @param action The action whose Id is being added to recently used.
   */
  public static void addToRecentlyUsedTheIdOfImmediatelyExecutingAction(PositronAIActionBase action) {
    // Since this stored data is used for re-executing/configuring previously used actions, then
    //  the ID of those actions is the only data required, rather than the whole info about an action
    // Unlike other recently used, the newly added action should be on top
    List<String> recentlyUsedActionDataToStore = new ArrayList<>();
    // Add the new action ID on the top of the list when storing recently used actions ID
    String actionId = action.getActionDetails().getId();
    // The new entry is first, and it counts toward the limit of MAX_RECENTLY_USED_ACTIONS entries.
    recentlyUsedActionDataToStore.add(actionId);
    
    // Remove any older actions duplicates or out of limit
    String[] currentRecentlyUsedDataItems = getRecentlyUsedActionsData();
    if(currentRecentlyUsedDataItems != null) {
      // Copying stops once the limit is reached, so the oldest entries are dropped.
      for (int i = 0; i < currentRecentlyUsedDataItems.length && recentlyUsedActionDataToStore.size() < MAX_RECENTLY_USED_ACTIONS; i++) {
        // Duplicates are found by exact string, so "id" and "id%#%#%params" entries can coexist.
        boolean wasAlreadyAdded = recentlyUsedActionDataToStore.contains(currentRecentlyUsedDataItems[i]);
        boolean isIgnoreEntry = !wasAlreadyAdded 
                        && isIgnoreOldRecentlyUsedWhenAddingIdOfImmediatelyExecutingAction(actionId, currentRecentlyUsedDataItems[i]);
        if(!wasAlreadyAdded && !isIgnoreEntry) {
          recentlyUsedActionDataToStore.add(currentRecentlyUsedDataItems[i]);
        }
      }
    }
    
    // The whole array option is overwritten with the rebuilt list.
    PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().setStringArrayOption(
        "oxygen.positron.plugin.recently.used.action.ids", recentlyUsedActionDataToStore.toArray(new String[] {}));
  }

  /**
   * Decides if older recently used needs to be ignored (thus not copied to new)
   *  when adding again to recently used action that was just used immediately.
   * <p>Similar action with some nuances is
   * {@link #isIgnoreOldRecentlyUsedWhenAddingInfoAboutActionThatStartsWithConfig(String, String)}.
   * <p>Conditions for <b>ignoring</b>, when the old entry is a "Translate to any language" action:
   * <ul>
   *  <li>The old entry has no valid language parameter</li>
   *  <li>The old entry's language is the same as the one of the just used "Translate to &lt;lang&gt;" action</li>
   * </ul></p>
   * 
   * @param actionJustUsedId The ID of the action that was used.
   * @param oldRecentlyUsed The old entry in recently used; entry might be a single ID or ID+params.
   * 
   * @return true - based on given data the old recently used action should be ignored.
   */
  static boolean isIgnoreOldRecentlyUsedWhenAddingIdOfImmediatelyExecutingAction(String actionJustUsedId, String oldRecentlyUsed) {
    boolean isIgnoreEntry = false;
    // Only "translate to any language" entries can be ignored here; any other old entry is kept.
    if(oldRecentlyUsed.startsWith("action.translate.to.lang")) {
      // Assume that "promoted translate to any lang" actions are stored as "action.translate.to.lang%#%#%translationLanguage=<lang>"
      if(oldRecentlyUsed.contains(RECENTLY_USED_ACTION_ID_AND_PARAMS_SEPARATOR)) {
        // Example: "action.translate.to.lang%#%#%translationLanguage=German" gives
        // "translationLanguage=German".
        String[] split = oldRecentlyUsed.split(RECENTLY_USED_ACTION_ID_AND_PARAMS_SEPARATOR);
        String paramNameAndLangValue = split[1];
        String[] paramNameAndLangValueArr = paramNameAndLangValue.split("=");
        // A value that is missing or holds another "=" makes the entry invalid, and it is dropped.
        if(paramNameAndLangValueArr.length == 2) {
          String lang = paramNameAndLangValueArr[1];
          
          // Case-insensitive, so just-used "action.translate.to.german" drops the entry with
          // "German" above.
          isIgnoreEntry = actionJustUsedId.equalsIgnoreCase("action.translate.to." + lang); 
        } else {
          // Invalid promoted action     
          isIgnoreEntry = true;
        }
      } else {
        // Invalid action - no params separator
        isIgnoreEntry = true;
      }
    }
    return isIgnoreEntry;
  }

  /**
   * Move to top the recently used for "Translate to <lang>". Add it if was not used before.<br>
   * Needs to be promoted so that it is easily retrieved as recently used.
   * 
   * @param providedLang The language provided by the user
   */
  static void promoteRecentTranslateToUserProvidedLanguageAction(String providedLang) {
    List<String> recentlyUsedActionDataToStore = new ArrayList<>();
    // Gives e.g. "action.translate.to.lang%#%#%translationLanguage=French", the format parsed by
    // isIgnoreOldRecentlyUsedWhenAddingIdOfImmediatelyExecutingAction.
    recentlyUsedActionDataToStore.add("action.translate.to.lang" 
        + RECENTLY_USED_ACTION_ID_AND_PARAMS_SEPARATOR 
        + "translationLanguage" + "=" + providedLang);
    
    // Remove any older actions duplicates or out of limit
    String[] currentRecentlyUsedDataItems = getRecentlyUsedActionsData();
    if (currentRecentlyUsedDataItems != null) {
      for (int i = 0; i < currentRecentlyUsedDataItems.length && recentlyUsedActionDataToStore.size() < MAX_RECENTLY_USED_ACTIONS; i++) {
        // An identical older entry is skipped, so reusing a language moves it to the top rather
        // than duplicating it.
        if (!recentlyUsedActionDataToStore.contains(currentRecentlyUsedDataItems[i]) ) {
          recentlyUsedActionDataToStore.add(currentRecentlyUsedDataItems[i]);
        }
      }
    }
    
    PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().setStringArrayOption(
        "oxygen.positron.plugin.recently.used.action.ids", recentlyUsedActionDataToStore.toArray(new String[] {}));    
  }
  
  /**
   * Add to the recently used cases when user selected in the configuration the options
   *  that will trigger execution of this action.<br>
   * In this case not only the action ID is used, but also the selected options, so
   *  that they will be set as defaults for options when the action is re-used.
   * @param actionId The ID of action for which infro is stored
   * @param params Params of the action for which info is stored (param names and chosen values)
   */
  public static void addToRecentlyUsedInfoAboutActionThatStartsWithConfiguration(String actionId, Map<String, Set<String>> params) {
    // Compose string that will be stored in form action.ID%#%#%key1=val11--$$$--val12--$$$--val13$$%%$$key2=val21--$$$--val22
    List<String> recentlyUsedActionDataToStore = new ArrayList<>();
    String recentlyUsedInfo = createRecentlyUsedInfoForActionThatStartsWithConfiguration(actionId, params);
    recentlyUsedActionDataToStore.add(recentlyUsedInfo);
    
    // Remove any older actions duplicates or out of limit
    String[] currentRecentlyUsedDataItems = getRecentlyUsedActionsData();
    if (currentRecentlyUsedDataItems != null) {
      for (int i = 0; i < currentRecentlyUsedDataItems.length && recentlyUsedActionDataToStore.size() < MAX_RECENTLY_USED_ACTIONS; i++) {
        if (!recentlyUsedActionDataToStore.contains(currentRecentlyUsedDataItems[i]) ) {
          // The ignore check runs only for entries that are not exact duplicates.
          boolean isIgnoreEntry = isIgnoreOldRecentlyUsedWhenAddingInfoAboutActionThatStartsWithConfig(
              recentlyUsedInfo, currentRecentlyUsedDataItems[i]);
          if(!isIgnoreEntry) {
            recentlyUsedActionDataToStore.add(currentRecentlyUsedDataItems[i]);
          }
        }
      }
    }
    
    PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().setStringArrayOption(
        "oxygen.positron.plugin.recently.used.action.ids", recentlyUsedActionDataToStore.toArray(new String[] {}));
  }
  
  /**
   * Decides if older recently used needs to be ignored (thus not copied to new)
   *  when adding again to recently used action that was just used by confuguring it.
   * <p>Similar action with some nuances is
   * {@link #isIgnoreOldRecentlyUsedWhenAddingIdOfImmediatelyExecutingAction(String, String)}.
   * <p>Conditions for <b>ignoring</b>:
   * <ul>
   *  <li>The old entry is a "Translate to &lt;lang&gt;" action</li>
   *  <li>The current entry has the same language as its translation language parameter</li>
   * </ul></p>
   * 
   * @param currentRecentlyUsedAction String representing the action that was just added
   * to recently used actions
   * @param oldRecentlyUsedAction The element in recently used that might be ignored.
   * 
   * @return true - the element that might be ignored should be ignored.
   */
  static boolean isIgnoreOldRecentlyUsedWhenAddingInfoAboutActionThatStartsWithConfig(
      String currentRecentlyUsedAction,
      String oldRecentlyUsedAction) {
    boolean isIgnoreEntry = false;
    // Verify if this was for "Translate to lang"
    if (oldRecentlyUsedAction.startsWith("action.translate.to.")) {

      // The old entry is of the shape: action.translate.to.<lang>
      String langFromCurrentActionID = oldRecentlyUsedAction.substring("action.translate.to.".length());
      
      String langParamAndValue = "translationLanguage" + "=" + langFromCurrentActionID;
      // Case-insensitive substring test: old "action.translate.to.French" is dropped when the
      // current entry holds "translationLanguage=french".
      isIgnoreEntry = currentRecentlyUsedAction.toLowerCase().contains(langParamAndValue.toLowerCase());
    }

    return isIgnoreEntry;
  }
  
  /**
   * Create the string representing the action that succesfully started after configuration was done.
   * 
   * @param actionId The ID of the action that was executed.
   * @param params Params for which configuration (pop-up) was shown and OK pressed (action start)
   * 
   * @return The composed action id+params string. Params are separated by {@code RECENTLY_USED_ACTION_PARAMS_SEPARATOR},
   * values of the same param by {@code RECENTLY_USED_ACTION_PARAM_VALS_SEPARATOR}
   */
  private static String createRecentlyUsedInfoForActionThatStartsWithConfiguration(String actionId, Map<String, Set<String>> params) {
    // Parameter order follows the map's iteration order, and value order follows each set's order.
    // An empty map gives just "id%#%#%".
    StringBuilder infoBuilder = new StringBuilder(actionId).append(RECENTLY_USED_ACTION_ID_AND_PARAMS_SEPARATOR);
    Iterator<String> keysIter = params.keySet().iterator();
    while (keysIter.hasNext()) {
      String paramName = keysIter.next();
      Set<String> chosenVals = params.get(paramName);
      
      StringBuilder choice = new StringBuilder();
      Iterator<String> chosenValsIter = chosenVals.iterator();
      while(chosenValsIter.hasNext()) {
        choice.append(chosenValsIter.next());
        if(chosenValsIter.hasNext()) {
          choice.append(RECENTLY_USED_ACTION_PARAM_VALS_SEPARATOR);
        }
      }
      
      // A parameter with no chosen value is written as "name=".
      infoBuilder.append(paramName).append("=").append(choice.toString());
      if(keysIter.hasNext()) {
        infoBuilder.append(RECENTLY_USED_ACTION_PARAMS_SEPARATOR);
      }
    }
    
    return infoBuilder.toString();
  }
  
  /**
   * Clears recently used data.
   */
  public static void clearRecentlyUsedActionsData() {
    // Stores an empty array rather than removing the option.
    PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().setStringArrayOption(
        "oxygen.positron.plugin.recently.used.action.ids", new String[] {});
  }
  
  /**
   * Gets the recently used actions data.
   * 
   * @return The recently used actions data, or empty array.
   */
  public static String[] getRecentlyUsedActionsData() {
    // An absent option yields an empty array.
    return PluginWorkspaceProvider.getPluginWorkspace().getOptionsStorage().getStringArrayOption(
        "oxygen.positron.plugin.recently.used.action.ids", new String[] {});
  }
}
