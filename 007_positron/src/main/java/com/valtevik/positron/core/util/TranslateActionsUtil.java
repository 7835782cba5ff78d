/*
 * Overwrites an action's title, short description, description and category id with translations
 * looked up by keys built from its id or category id; a field stays unchanged when it is null or
 * has no translation.
 */
package com.valtevik.positron.core.util;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.json.ActionType;

/**
 * Auxiliary action class.
 */
public class TranslateActionsUtil {
  
  /**
   * The category key prefix.
   */
  public static final String CATEGORY = "category.";
  /**
   * The description key
   */
  public static final String DESCRIPTION_KEY = ".description";
  /**
   * The short description key.
   */
  public static final String SHORTDESC_KEY = ".short.description";
  /**
   * The title key.
   */
  public static final String TITLE_KEY = ".title";

  /**
   * Try to translate the Action info.
   * @param details The action details.
   */
  public static void translate(AIActionDetails details){
    Translator translationsProvider = Translator.getInstance();
    // With no translator, or for pseudo actions, actions without an id or ids starting with
    // "agent.hidden.action.", nothing is translated.
    if (translationsProvider != null
        && details.getComputedType() != ActionType.PSEUDO
        && details.getId() != null
        && !details.getId().startsWith("agent.hidden.action.")) {
    
      // Keys are the id plus a suffix, so id "x" looks up "x.title".
      if (details.getTitle() != null 
          && translationsProvider.hasTranslation(details.getId() + TITLE_KEY)) {
        details.setTitle(translationsProvider.getTranslation(details.getId() + TITLE_KEY));
      }
      
      // The presence check here is hasShortDescription() rather than a null test.
      if (details.hasShortDescription() 
          && translationsProvider.hasTranslation(details.getId() + SHORTDESC_KEY)) {
        
        details.setShortDescription(
            translationsProvider.getTranslation(details.getId() + SHORTDESC_KEY));
      }
      
      if(details.getDescription() != null
          && translationsProvider.hasTranslation(details.getId() + DESCRIPTION_KEY)) {
        
        details.setDescription(translationsProvider.getTranslation(details.getId() + DESCRIPTION_KEY));
      }
      
      // The category key puts the prefix first: category id "c" looks up "category.c", and the
      // translation replaces the id itself.
      if(details.getCategoryId() != null
          && translationsProvider.hasTranslation(CATEGORY + details.getCategoryId())) {
        details.setCategoryId(translationsProvider.getTranslation(CATEGORY + details.getCategoryId()));
      }
    }
  }
  
}
