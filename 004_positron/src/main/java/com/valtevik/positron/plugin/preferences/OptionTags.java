package com.valtevik.positron.plugin.preferences;

import com.valtevik.positron.core.plugin.BaseOptionTags;

/**
 * Option keys.
 */
public final class OptionTags extends BaseOptionTags {

  /**
   * List of favorite prompts (ChatMessageDescriptor).
   */
  public static final String FAVORITE_PROMPTS = "oxygen.positron.plugin.favorite.prompts";

  /**
   * Default value for start new chat option for favorite prompts
   */
  public static final String FAVORITE_PROMPTS_START_NEW_CHAT_DEFAULT_VALUE = "oxygen.positron.plugin.favorite.prompts.start.new.chat.default";

  /**
   * Names of the favorite prompts (ChatMessageDescriptor name).
   */
  public static final String FAVORITE_PROMPT_NAMES = "oxygen.positron.plugin.favorite.prompt.names";

  /**
   * List of accepted values for start new chat option for favorite prompts
   */
  public static final String FAVORITE_PROMPTS_START_NEW_CHAT = "oxygen.positron.plugin.favorite.prompts.start.new.chat.checked.list";

  /**
   * The list of persisted entries for the chat history prompt entry field.
   */
  public static final String CHAT_HISTORY = "oxygen.positron.plugin.chat.history";

  /**
   * Option that allows to enable/disable the functions feature.
   */
  public static final String ENABLE_XPATH_FUNCTIONS = "oxygen.positron.plugin.enable.xpath.functions";
  
  /**
   * Option that allows to show the functions cache.
   */
  public static final String FUNCTIONS_CACHE = "oxygen.positron.plugin.functions.cache";
  
  /**
   * Option that allows to cache workspace functions response.
   */
  public static final String CACHE_FUNCTIONS_RESPONSE = "oxygen.positron.plugin.cache.functions.response";
  
  /**
   * Option that stores the size of the functions cache.
   */
  public static final String CACHE_SIZE = "oxygen.positron.plugin.functions.cache.size";
  
  /**
   * Option that allows to notify about the number of XPath functions requests in a workflow.
   */
  public static final String NOTIFY_ABOUT_REQUESTS_NUMBER = "oxygen.positron.plugin.notify.about.requests.number";
  
  /**
   * Option that allows to suppress the notification about the number of functions requests in a workflow.
   */
  public static final String NEVER_ASK_AGAIN_FUNCTIONS_REQUESTS = "oxygen.positron.plugin.never.ask.again.functions.requests";
  
  /**
   * Option that allows to configure the number of requests that will trigger the notification about the number of XPath functions requests in a workflow.
   */
  public static final String REQUESTS_NUMBER_TO_NOTIFY = "oxygen.positron.plugin.requests.number.to.notify";

  /**
   * Option that stores the IDs of the recently used AI action.
   */
  public static final String RECENTLY_USED_ACTION_DATA = "oxygen.positron.plugin.recently.used.action.ids";

  /**
   * Include the credits usage report.
   */
  public static final String CREDITS_USAGE_NOTIFY = "oxygen.positron.plugin.credits.usage.notify";

  /**
   * Option that stores the id of the active direct connector (e.g., OpenAI).
   */
  public static final String DIRECT_CONNECTOR_ID = "oxygen.positron.plugin.direct.connector";

  /**
   * Option that allows to store the parameter for the direct connection (e.g., gpt-4o).
   */
  public static final String DIRECT_CONNECTOR_PARAM = "oxygen.positron.plugin.direct.connector.param";
  
  /**
   * Option that allows to define a custom key for the direct connection (e.g., openai.com key). 
   */
  public static final String DIRECT_CONNECTION_KEY = "oxygen.positron.plugin.direct.connection.key";

  /**
   * Option that allows to prefer the visual author (styled) response instead of Markdown for some actions that support visual formatting.
   */
  public static final String PREFER_VISUAL_AUTHOR_RESPONSE = "oxygen.positron.plugin.prefer.visual.author.response";

  /**
   * Option that allows to enable or disable the Project RAG for AI actions.
   */
  public static final String ENABLE_PROJECT_RAG_ACTIONS = "oxygen.positron.plugin.enable.project.rag.for.actions";

  /**
   * Option that receives the value to limit Project RAG content.
   */
  public static final String LIMIT_CONTENT_RAG = "oxygen.positron.plugin.limit.content.rag";

  /**
   * Option that allows to enable or disable the Project RAG for Chat prompts.
   */
  public static final String ENABLE_CHAT_RAG = "oxygen.positron.plugin.enable.chat.rag";
  
  /**
   * Option that allows to enable or disable the embedded widget.
   */
  public static final String ENABLE_EMBEDDED_WIDGET = "oxygen.positron.plugin.enable.embedded.widget";

  /**
   * Constructor.
   */
  private OptionTags() {
    // The class is final and only holds option key constants, so throwing here blocks
    // instantiation even through reflection. The key strings are what option storage reads and
    // writes (see RAGConfigurationPage), so changing a value makes values already saved under the
    // old key unreadable.
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
}
