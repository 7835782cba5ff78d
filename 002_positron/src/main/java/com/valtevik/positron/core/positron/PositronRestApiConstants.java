package com.valtevik.positron.core.positron;

/**
 * Constants used for the Oxygen AI Positron REST API.
 * 
 */
public class PositronRestApiConstants {
  /**
   * The name of the service, as shown to the user.
   */
  public static final String SERVICE_NAME = "Oxygen AI Positron";
  /**
   * The default URL to the service
   */
  public static final String DEFAULT_AI_SERVICE_URL = "https://ai-service.example";
  /**
   * Authentication details endpoint.
   */
  public static final String AUTH_DETAILS_API = "/api/authDetails";
  /**
   * Completion endpoint.
   */
  public static final String COMPLETIONS_API = "/api/v1/completions";
  /**
   * Chat completion endpoint.
   */
  public static final String CHAT_COMPLETIONS_API = "/api/v1/chat/completions";
  /**
   * Moderations API endpoint.
   */
  public static final String MODERATIONS_API = "/api/v1/moderations";
  /**
   * List of AI actions endpoint.
   */
  public static final String ACTIONS_API = "/api/v1/actions";
  /**
   * Endpoint to execute a predefined AI action.
   */
  public static final String EXEC_ACTION_API = "/api/v1/action";
  /**
   * A pseudo-action identifier telling the backend it is about a follow-up message in the chat.
   */
  public static final String CHAT_MESSAGE_PSEUDO_ACTION_ID = "pseudoaction.chat.message";
  /**
   * A pseudo-action identifier telling the backend it is about a Quick Fix request.
   */
  public static final String QUICK_FIX_PSEUDO_ACTION_ID = "pseudoaction.quick.fix";
  /**
   * Endpoint for reporting usage.
   */
  public static final String USAGE_REPORT_API = "/api/v1/usage";
}
