package com.valtevik.positron.core.plugin;

/**
 * Base options tags
 *
 */
public class BaseOptionTags {

  
  /**
   * Option prefix.
   */
  public static final String OPTION_PREFIX = "oxygen.positron.plugin.";
  /**
   * Option name for the refresh token.
   */
  public static final String OXYGEN_POSITRON_REFRESH_TOKEN = OPTION_PREFIX +"refresh.token";
  
  /**
   * The URL where the Positron Server is running.
   */
  public static final String OXYGEN_POSITRON_SERVICE_URL = OPTION_PREFIX + "positron.address";
  
  /**
   * The option name for loading default actions.
   */
  public static final String LOAD_DEFAULT_ACTIONS = OPTION_PREFIX + "load.default.actions";

  /**
   * Option name for the IDs of the actions to ignore.
   */
  public static final String IGNORE_ACTIONS_IDS = OPTION_PREFIX + "ignore.actions";
  
  /**
   * Option name to reference the custom actions folder.
   */
  public static final String ACTIONS_FOLDER = OPTION_PREFIX + "actions.folder";
  
  /**
   * Option name for enabling the context info
   */
  public static final String CONTEXT_INFO = OPTION_PREFIX + "context.info";
  
  /**
   * Option for the default engine model.
   */
  public static final String DEFAULT_ENGINE_MODEL = "default.engine.model";
  
  /**
   * Option to enable the RAG on the current project context in the actions.
   */
  public static final String ENABLE_PROJECT_RAG_ACTIONS = OPTION_PREFIX + "enable.project.rag.for.actions";
  
  /**
   * The option name for the limit content RAG setting.
   */
  public static final String LIMIT_CONTENT_RAG = OPTION_PREFIX + "limit.content.rag";
  
  /**
   * Option to enable the RAG in the chat.
   */
  public static final String ENABLE_CHAT_RAG = OPTION_PREFIX + "enable.chat.rag";
  
  /**
   * This throws even when called from a subclass constructor. Subclasses can only add or inherit
   * the static option names and can never be instantiated.
   */
  protected BaseOptionTags() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
}
