package com.valtevik.positron.plugin.preferences;

/**
 * Option tags.
 *
 */
public final class OptionTags {
  /**
   * Option prefix.
   */
  public static final String OPTION_PREFIX = "oxygen.positron.plugin.";

  /**
   * <p><code>..</code><strong>AI user ID</strong>.
   */
  public static final String OXYGEN_POSITRON_OPENAI_USER_ID = OPTION_PREFIX + "openai.user.id";
  /**
   * To store on disk the refresh token used to retrieve ID tokens.
   */
  public static final String OXYGEN_POSITRON_REFRESH_TOKEN = OPTION_PREFIX + "refresh.token";
  /**
   * <p><code>..</code><strong>Oxygen Positron service address</strong>.
   */
  public static final String OXYGEN_POSITRON_SERVICE_URL = OPTION_PREFIX + "positron.address";
  /**
   * Favorite prompts.
   */
  public static final String FAVORITE_PROMPTS = OPTION_PREFIX + "favorite.prompts";
  /**
   * Key for the favorite prompt names. It is stored separately from FAVORITE_PROMPTS under the
   * same shared prefix.
   */
  public static final String FAVORITE_PROMPT_NAMES = OPTION_PREFIX + "favorite.prompt.names";
  /**
   * Context information.
   */
  public static final String CONTEXT_INFO =  OPTION_PREFIX + "context.info";
  /**
   * Custom actions folder.
   */
  public static final String ACTIONS_FOLDER = OPTION_PREFIX + "actions.folder";
  /**
   * Load or not the default actions.
   */
  public static final String LOAD_DEFAULT_ACTIONS = OPTION_PREFIX + "load.default.actions";
  /**
   * AI Assistant chat history.
   */
  public static final String CHAT_HISTORY = OPTION_PREFIX + "chat.history";
  
  /**
   * Throwing here blocks instantiation even through reflection. The class only holds constant
   * keys.
   */
  private OptionTags() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
}
