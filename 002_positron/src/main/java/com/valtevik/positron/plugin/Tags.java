/*
 * Holds the string keys for localized UI messages. In the shown code, AI, AI_ASSISTANT,
 * AI_ACTIVITY and AI_CHAT are resolved through the workspace resource bundle's getMessage to title
 * the AI menu and the assistant, activity and chat views.
 */
package com.valtevik.positron.plugin;

/**
 * Final with a private constructor, so it serves only as a holder of constants and cannot be
 * instantiated or subclassed.
 */
public final class Tags {
  
  public static final String ME = "Me";
  public static final String SHOW_ACTIVITY_HISTORY = "Show_activity_history";
  public static final String SHOW_VIEW = "Show_view";
  public static final String TOOLS = "Tools";
  public static final String ACTION_CANCELLED = "Action_cancelled";
  public static final String NEW_CHAT = "New_chat";
  public static final String AI_MAY_PROVIDE_INNACURATE_INFO = "AI_may_provide_innacurate_info";
  /**
   * Resolved when each new AI menu is built to give the menu its label.
   */
  public static final String AI = "AI";
  /**
   * Title of the side view whose ID is the assistant view ID; AI_ACTIVITY and AI_CHAT title the
   * activity and chat views the same way.
   */
  public static final String AI_ASSISTANT = "AI_Assistant";
  public static final String AI_ACTIVITY = "AI_Activity";
  public static final String AI_CHAT = "AI_Chat";
  public static final String SOMETHING_WENT_WRONG = "Something_went_wrong";
  public static final String PLEASE_TRY_AGAIN = "Please_try_again";
  public static final String CANCEL = "Cancel";
  public static final String BEFORE_USING_CONNECT_TO_SERVER = "Before_using_connect_to_server";
  public static final String COULDNT_INSERT_INVALID_CONTENT = "Couldnt_insert_invalid_content";
  public static final String CONNECT = "Connect";
  public static final String DISCONNECT = "Disconnect";
  public static final String CONNECTION_FAILED = "Connection_failed";
  public static final String CONNECTION_CANCELLED = "Connection_cancelled";
  public static final String CONNECTING_TO = "Connecting_to";
  public static final String CONNECTED_TO = "Connected_to";
  public static final String DISCONNECTING_FROM = "Disconnecting_from";
  public static final String DISCONNECTED_FROM = "Disconnected_from";
  public static final String DISCONNECTION_FAILED = "Disconnection_failed";
  /**
   * The keys from here through the service-address key are lowercase, unlike most keys above, so
   * the bundle entry has to match the value's exact spelling rather than the constant name.
   */
  public static final String EXCEPTION_CONNECTION_DATA_NOT_VALID = "exception_connection_data_not_valid";
  public static final String EXCEPTION_CANNOT_OBTAIN_LOGIN_DATA_FROM_SERVER = "exception_cannot_obtain_login_data_from_server";
  public static final String WAITING_FOR_AUTHORIZATION = "waiting_for_authorization";
  public static final String WAITING_FOR_AUTHORIZATION_INFO = "waiting_for_authorization_info";
  public static final String SERVICE_CANNOT_BE_REACHED = "service_cannot_be_reached";
  /**
   * The value is shorter than the constant name and ends at ai_service.
   */
  public static final String CANNOT_CONNECT_TO_AI_SERVICE_PLEASE_UPDATE = "cannot_connect_to_ai_service";
  public static final String CONNECTION_TIME_EXPIRED = "connection_time_expired";
  public static final String ACCESS_DENIED = "access_denied";
  public static final String NOT_CONNECTED_MESSAGE = "not_connected_message";
  public static final String VERIFY_YOUR_EMAIL = "Verify_your_email";
  public static final String ACCOUNT_NOT_VERIFIED_DESCRIPTION = "Account_not_verified_description";
  public static final String AUTHENTICATION_DETAILS_CANNOT_BE_OBTAINED = "authentication_details_cannot_be_obtained";
  /**
   * The constant name is spelled ADRESS while the value is spelled address, so a search for the
   * bundle entry should use the value.
   */
  public static final String AI_POSITRON_SERVICE_ADRESS = "ai_positron_service_address";
  public static final String REPLACE = "Replace";
  public static final String INSERT = "Insert";
  public static final String PREVIEW = "Preview";
  public static final String REFRESH = "Refresh";
  
  public static final String RESEND_EMAIL = "Resend_email";
  public static final String EMAIL_SENT = "Email_sent";
  public static final String SEND = "Send";
  public static final String INVALID_AI_SERVICE_ADDRESS = "Invalid_ai_service_address";
  public static final String USER_INPUT_AREA_PLACEHOLDER = "User_input_area_placeholder";
  public static final String LOADING_AI_ACTIONS = "Loading_ai_actions";
  public static final String CANNOT_LOAD_ACTIONS_FROM_AI_SERVICE = "Cannot_load_actions_from_ai_service";
  public static final String CURRENT_DIFF = "Current_diff";
  /**
   * The constant ends in CHANGED, but the key it holds is Proposed_changes.
   */
  public static final String PROPOSED_CHANGED = "Proposed_changes";
  public static final String PREVIEW_CHANGES_TOOLTIP = "Preview_changes_tooltip";
  public static final String PERFORM_ACTION_TOOLTIP = "Perform_action_tooltip";
  
  /**
   * The key carries an Edit_ prefix that the constant name lacks.
   */
  public static final String COPY = "Edit_Copy";
  public static final String COPY_TO_CLIPBOARD = "Copy_to_clipboard";
  public static final String INSERT_RESPONSE_CARET = "Insert_response_at_caret_position";
  public static final String PREVIEW_INSERT_RESPONSE_CARET = "Preview_insert_response_at_caret_position";
  public static final String CREATE_DOCUMENT = "Create_document";
  public static final String CREATE_DOCUMENT_DESCRIPTION = "Create_document_description";
  public static final String EMAIL_NOT_VERIFIED_CHECK_VIEW = "Email_not_verified_Check_view";
  /**
   * The constant name says VARIABLES while the key says vars.
   */
  public static final String INSERT_VARIABLES_TOOLTIP = "Insert_vars_tooltip";
  public static final String ADD_TO_FAVORITES = "Add_to_favorites";
  public static final String REMOVE_FROM_FAVORITES = "Remove_from_favorites";
  public static final String CLEAR_FAVORITES = "Clear_favorites";
  public static final String CLEAR_FAVORITES_CONFIRMATION = "Clear_favorites_confimation";
  public static final String CURRENT_SELECTED_CONTENT = "Current_selected_content";
  public static final String ENTIRE_DOCUMENT_CONTENT = "Entire_document_content";
  public static final String NO_DOCUMENT_OPENED = "No_document_opened";
  public static final String NO_CONTENT_SELECTED = "No_content_selected";
  
  public static final String ANSWERS_PROVIDED_BY_AI = "Answers_provided_by_ai";
  
  public static final String NAME = "Name";
  public static final String ADD = "Add";
  public static final String FAVORITES = "Favorites";
  
  public static final String ACCESS_TO_PLATFORM_DENIED = "Access_to_platform_denied";
  
  public static final String PROBLEMS = "Problems";
  public static final String AI_FIX_ACTION_NAME = "Ai_Fix_Action_Name";
  
  /**
   * Empty and private, so no instance can ever be created.
   */
  private Tags() {
    // Hidden constructor.
  }
}
