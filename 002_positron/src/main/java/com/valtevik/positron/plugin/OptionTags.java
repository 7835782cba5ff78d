package com.valtevik.positron.plugin;

/**
 * Keys of persistent options (Preferences and project options).
 * 
 */
public final class OptionTags  {
  /** 
   * Prefix used by all keys. 
   */
  public static final String OPTION_PREFIX= "oxygen.positron.plugin.";

  /** 
   * Key of UID option. 
   */
  public static final String OXYGEN_POSITRON_OPENAI_USER_ID = OPTION_PREFIX + "openai.user.id";

  /** 
   * Key of refresh token option. 
   */
  public static final String OXYGEN_POSITRON_REFRESH_TOKEN = OPTION_PREFIX + "refresh.token";

  
  /** 
   * Key of Positron service URL option. 
   */
  public static final String OXYGEN_POSITRON_SERVICE_URL = OPTION_PREFIX + "positron.address";
  
  /** 
   * Key of the favorite prompts. 
   */
  public static final String FAVORITE_PROMPTS = OPTION_PREFIX + "favorite.prompts";
  
  /** 
   * Key of the favorite prompt names. 
   */
  public static final String FAVORITE_PROMPT_NAMES = OPTION_PREFIX + "favorite.prompt.names";
  
  
  /**
   * Private constructor to prevent instantiation.
   */
  private OptionTags() {
    // Throwing, rather than an empty body, also stops instantiation through reflection, which can
    // bypass the private modifier.
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

}
