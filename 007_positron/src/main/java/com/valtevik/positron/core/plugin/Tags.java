/*
 * Declares a class that only holds public static final String constants; it has no methods and no
 * runtime logic. Tags extends CoreTags, so any accessible static fields declared there can also be
 * named through Tags, as Tags.SOMETHING. Every field here is initialized with a string literal, so
 * each is a compile-time constant: javac copies the value into every class that refers to it.
 * Changing a value therefore only takes effect in callers after they are recompiled. The private
 * constructor stops instances from being created, and final stops subclassing. Code that reads one
 * of these fields gets only its value, never the field name.
 */
package com.valtevik.positron.core.plugin;

/**
 * Tag keys for all messages in Positron.
 */
public final class Tags extends CoreTags
{
  /**
   * Private constructor.
   */
  private Tags() {
  }
  
  /**
   * Label of the Microsoft Azure authentication required checkbox in the plugin
   * preferences.
   */
  public static final String MS_AZURE_AUTHENTICATION_REQUIRED = "MS_Azure_Authentication_Required";
  
  /**
   * Description for the Microsoft Azure authentication checkbox in the plugin
   * preferences.
   */
  public static final String MS_AZURE_AUTHENTICATION_DESCRIPTION = "MS_Azure_Authentication_Description";
  
  /**
   * Label of the OAuth Authenticate button in the plugin preferences.
   */
  public static final String AUTHENTICATE = "Authenticate";
  
  /**
   * Label showing that authentication is starting in the plugin preferences.
   */
  public static final String STARTING_AUTHENTICATION = "Starting_authentication";
  
  /**
   * OAuth authorization code extract error
   */
  public static final String OAUTH_AUTHORIZATION_CODE_EXTRACT_ERROR = "OAuth_authorization_code_extract_error";
  
  /**
   * OAuth authorization already in progress.
   */
  public static final String OAUTH_AUTHORIZATION_ALREADY_IN_PROGRESS = "OAuth_authorization_already_in_progress";
  
  /**
   * OAuth authorization not initialized.
   */
  public static final String OAUTH_AUTHORIZATION_NOT_INITIALIZED = "OAuth_authorization_not_initialized";
  
  /**
   * OAuth authorization not prepared.
   */
  public static final String OAUTH_AUTHORIZATION_NOT_PREPARED = "OAuth_authorization_not_prepared";
  
  /**
   * OAuth configuration is being validated.
   */
  public static final String OAUTH_VALIDATING_CONFIGURATION = "OAuth_validating_configuration";

  /**
   * Label for MS Azure Speech service key.
   */
  public static final String SPEECH_SERVICE_KEY = "Speech_service_key";

  /**
   * Description tooltip for the MS Azure Speech service key.
   */
  public static final String SPEECH_SERVICE_KEY_DESCRIPTION = "Speech_service_key_description";

  /**
   * Label for MS Azure Speech service region.
   */
  public static final String SPEECH_SERVICE_REGION = "Speech_service_region";

  /**
   * Description tooltip for the MS Azure Speech service region.
   */
  public static final String SPEECH_SERVICE_REGION_DESCRIPTION = "Speech_service_region_description";
  
  /**
   * Tooltips describing error messages from Speech-To-Text.
   */
  public static final String SPEECH_TEXT_NOT_AVAILABLE = "Speech_text_not_available";
  /**
   * The two mic keys follow the tooltip key above without their own Javadoc. Their values match
   * their field names apart from letter case. Like every field here, they can be used from any
   * class that can see Tags.
   */
  public static final String START_RECORDING_MIC = "Start_recording_mic";
  public static final String STOP_RECORDING_MIC = "Stop_recording_mic";

  /**
   * Notification when in review mode and trying to modify the document. 
   */
  public static final String MODIFY_DOCUMENT_AND_REVIEW_CHANGES = "Modify_document_and_review_changes";
  
  /**
   * Description for imported conversation JSON filter file. 
   */
  public static final String IMPORT_CONVERSATION_FILTER_DESCRIPTION = "Import_Conversation_Filter_Description";
  
  /**
   * Error messages for import conversation feature. 
   */
  public static final String IMPORT_CONVERSATION_ERROR = "Import_Conversation_Error";
  /**
   * This key and the next share the Javadoc above with IMPORT_CONVERSATION_ERROR. All three values
   * start with Import_Conversation_, so one prefix search finds every import error key.
   */
  public static final String IMPORT_CONVERSATION_ACTION_NOT_FOUND_ERROR = "Import_Conversation_Action_Not_Found_Error";
  /**
   * The value writes JSON in capitals inside a mixed-case key. Since the value is a plain string,
   * any code that matches it must use exactly this capitalization.
   */
  public static final String IMPORT_CONVERSATION_JSON_ERROR = "Import_Conversation_JSON_Error";
  
  /**
   * Description for exported conversation JSON filter file. 
   */
  public static final String EXPORT_CONVERSATION_FILTER_DESCRIPTION = "Export_Conversation_Filter_Description";

  /**
   * Error message for export conversation feature. 
   */
  public static final String EXPORT_CONVERSATION_ERROR = "Export_Conversation_Error";

  /**
   * Actions importing/exporting conversation.
   */
  public static final String IMPORT_CONVERSATION = "Import_Conversation";
  /**
   * The export key mirrors IMPORT_CONVERSATION. The two values differ only in their first word,
   * Import versus Export, and the same holds for the filter description and error key pairs above.
   */
  public static final String EXPORT_CONVERSATION = "Export_Conversation";
  
  /**
   * Tooltip describing Oxygen feedback access token
   */
  public static final String OXYGEN_FEEDBACK_TOKEN_EXPLANATION= "Oxygen_feedback_token_explanation";
  
  /**
   * Tooltip when an ACTION_RENDER_RESPONSE_AS_DOCUMENTATION_IN_AUTHOR_MODE action is disable.
   */
  public static final String RENDER_RESPONSE_AUTHOR_MODE_TOOLTIP = "Render_response_author_mode_tooltip";
  
  /**
   * Enterprise label tag
   */
  public static final String ENTERPRISE = "Enterprise";
  
  /**
   * Tooltip when an ACTION_REGENERATE_RESPONSE_WITH_MODELS action is disabled.
   */
  public static final String REGENERATE_RESPONSE_WITH_MODELS_TOOLTIP = "Regenerate_response_with_models_tooltip";
  
  /**
   * Error tag when action cannot be performed with the current selected image
   */
  public static final String ACTION_WORKS_ONLY_WITH_SELECTED_IMAGE = "Action_works_only_with_selected_image";
  
  /**
   * Doc draft plugin tags
   */
  public static final String CREATE_DOC_DRAFT_MODEL_FILE = "Create_doc_draft_model_file";
  /**
   * The value spells out Doc_draft and dlg_message in the same form as the field name. It shares
   * the doc draft Javadoc above with CREATE_DOC_DRAFT_MODEL_FILE.
   */
  public static final String DOC_DRAFT_INVOKED_ON_WRONG_EDITOR_DLG_MESSAGE = "Doc_draft_invoked_on_wrong_editor_dlg_message";
  
  /**
   * Declared after the doc draft pair but separated from it by a blank line. Its value matches the
   * field name apart from case.
   */
  public static final String NO_LICENSE_DETECTED = "No_license_detected";

  // General strings.
  public final static String DEFAULT_MODEL = "Default_model";
  /**
   * Short generic keys such as Me, Cancel and AI are compile-time constants. Suppose this value
   * were changed to "Myself" and a calling class were not rebuilt: that class would still hold the
   * literal "Me". Change values and rebuild callers together.
   */
  public static final String ME = "Me";
  public static final String FOR_EXAMPLE = "For_example";
  public static final String OVERWRITE = "Overwrite";
  public static final String SHOW_VIEW = "Show_view";
  public static final String TOOLS = "Tools";
  public static final String NEW_CHAT = "New_chat";
  public static final String AI_MAY_PROVIDE_INNACURATE_INFO = "AI_may_provide_innacurate_info";
  public static final String AI = "AI";
  /**
   * This is one of the longest values in the class. It is still a single literal, so no
   * concatenation happens when the class is loaded.
   */
  public static final String ACTION_INTERRUPTED_BECAUSE_EDITOR_BECAME_INACTIVE = "Action_interrupted_because_editor_became_inactive";
  public static final String CANCEL = "Cancel";

  // Status bar widget tags
  public static final String BEFORE_USING_CONNECT_TO_SERVER = "Before_using_connect_to_server";

  // Chat panel tags
  public static final String COULDNT_INSERT_INVALID_CONTENT = "Couldnt_insert_invalid_content";

  // Connection management tags
  public static final String CONNECT = "Connect";
  /**
   * CONNECT and DISCONNECT are the base pair of this group. The keys after it give each direction
   * an in-progress form (Connecting_to, Disconnecting_from), a done form (Connected_to,
   * Disconnected_from) and a failure form. Only connecting also has a cancelled form.
   */
  public static final String DISCONNECT = "Disconnect";
  public static final String CONNECTION_FAILED = "Connection_failed";
  public static final String CONNECTION_CANCELLED = "Connection_cancelled";
  public static final String CONNECTING_TO = "Connecting_to";
  public static final String CONNECTED_TO = "Connected_to";
  public static final String DISCONNECTING_FROM = "Disconnecting_from";
  public static final String DISCONNECTED_FROM = "Disconnected_from";
  /**
   * Every value in this group matches its field name with only letter case changed. Renaming a
   * field here leaves the key string itself unchanged.
   */
  public static final String DISCONNECTION_FAILED = "Disconnection_failed";

  // OAuth related tags
  public static final String OAUTH_AUTHORIZATION_STARTING = "OAuth_authorization_starting";
  /**
   * These keys share the OAuth_ value prefix with the OAUTH_AUTHORIZATION_* fields declared near
   * the top of the class. A search for that prefix finds both groups even though they sit in
   * different places in the file.
   */
  public static final String OAUTH_AUTHORIZATION_CANCELLED = "OAuth_authorization_cancelled";
  public static final String OAUTH_PORT_UNAVAILABLE = "OAuth_port_unavailable";
  public static final String OAUTH_OPENING_BROWSER = "OAuth_opening_browser";
  public static final String OAUTH_WAITING_FOR_AUTHENTICATION = "OAuth_waiting_for_authentication";
  public static final String OAUTH_AUTHENTICATION_FAILED = "OAuth_authentication_failed";
  public static final String OAUTH_AUTHORIZATION_SUCCESSFUL = "OAuth_authorization_successful";

  // OAuth waiting dialog tags
  public static final String WAITING_FOR_AUTHORIZATION = "waiting_for_authorization";
  /**
   * This value and the one on the previous declaration begin with a lowercase letter, unlike their
   * field names and most values here. A string comparison against them must use the lowercase
   * form; "Waiting_for_authorization" would not match.
   */
  public static final String WAITING_FOR_AUTHORIZATION_INFO = "waiting_for_authorization_info";

  // Account verification dialog tags
  public static final String VERIFY_YOUR_EMAIL = "Verify_your_email";
  /**
   * The comment lines that group these fields only order the source. Java gives these fields no
   * scope, so every key is reachable as Tags.NAME from any class, whatever heading it sits under.
   */
  public static final String ACCOUNT_NOT_VERIFIED_DESCRIPTION = "Account_not_verified_description";
  public static final String INSERT = "Insert";
  public static final String PREVIEW = "Preview";
  public static final String REFRESH = "Refresh";
  public static final String RESEND_EMAIL = "Resend_email";
  /**
   * RESEND_EMAIL and EMAIL_SENT are two separate keys whose values differ in both word order and
   * tense. One cannot be derived from the other.
   */
  public static final String EMAIL_SENT = "Email_sent";

  // SendButton buttons
  public static final String SEND = "Send";

  // User input area
  public static final String USER_INPUT_AREA_WITH_ACTION_QUICKFIND_PLACEHOLDER = "User_input_area_with_action_quickfind_placeholder";
  /**
   * The four input-area placeholder keys cover two features, action quick-find and a selection in
   * the editor, in every combination. There is the plain one, one with quick-find, one with
   * selection, and this one with both. All four values end in _placeholder.
   */
  public static final String USER_INPUT_AREA_WITH_ACTION_QUICKFIND_AND_SELECTION_IN_EDITOR_PLACEHOLDER = "User_input_area_with_action_quickfind_and_selection_in_editor_placeholder";
  public static final String USER_INPUT_AREA_PLACEHOLDER = "User_input_area_placeholder";
  public static final String USER_INPUT_AREA_WITH_SELECTION_IN_EDITOR_PLACEHOLDER = "User_input_area_with_selection_in_editor_placeholder";

  // Positron actions
  public static final String LOADING_AI_ACTIONS = "Loading_ai_actions";
  /**
   * The value repeats the field name with an ai_service segment. As everywhere here, only the
   * value reaches the code that uses the field.
   */
  public static final String CANNOT_LOAD_ACTIONS_FROM_AI_SERVICE = "Cannot_load_actions_from_ai_service";
  public static final String CURRENT_DIFF = "Current_diff";
  /**
   * The field name ends in CHANGED but the value is "Proposed_changes". Code that uses this field
   * gets "Proposed_changes", so a search by value must use that spelling.
   */
  public static final String PROPOSED_CHANGED = "Proposed_changes";
  /**
   * The value "Edit_Copy" carries an Edit_ prefix that the field name lacks. A search for "Copy"
   * alone also matches COPY_TO_CLIPBOARD and NO_CONTENT_TO_COPY.
   */
  public static final String COPY = "Edit_Copy";
  public static final String SELECT_ALL = "Select_all";
  public static final String COPY_TO_CLIPBOARD = "Copy_to_clipboard";
  /**
   * The value shortens VARIABLES to vars, so the field name and the key string differ.
   */
  public static final String INSERT_VARIABLES_TOOLTIP = "Insert_vars_tooltip";
  public static final String ADD_TO_FAVORITES = "Add_to_favorites";
  /**
   * The add and remove favorites values differ only in their first word and preposition.
   * CLEAR_FAVORITES and CLEAR_FAVORITES_CONFIRMATION complete the set.
   */
  public static final String REMOVE_FROM_FAVORITES = "Remove_from_favorites";

  /**
   * The confirmation text has its own key, CLEAR_FAVORITES_CONFIRMATION, declared further down
   * next to FAVORITES.
   */
  public static final String CLEAR_FAVORITES = "Clear_favorites";

  public static final String CURRENT_SELECTED_CONTENT = "Current_selected_content";
  public static final String ENTIRE_DOCUMENT_CONTENT = "Entire_document_content";
  /**
   * The original and final selection tooltip keys form a pair that differs only in Original versus
   * Final. SELECTION_ORIGINAL_SHORTDESC and SELECTION_FINAL_SHORTDESC form a parallel pair later
   * in the class.
   */
  public static final String SELECTION_ORIGINAL_EDITOR_VARIABLE_TOOLTIP = "Selection_original_editor_variable_tooltip";
  public static final String SELECTION_FINAL_EDITOR_VARIABLE_TOOLTIP = "Selection_final_editor_variable_tooltip";
  public static final String NO_DOCUMENT_OPENED = "No_document_opened";
  /**
   * NO_DOCUMENT_OPENED and NO_CONTENT_SELECTED are separate keys, so each case keeps its own
   * message text.
   */
  public static final String NO_CONTENT_SELECTED = "No_content_selected";

  public static final String NAME = "Name";
  public static final String DESCRIPTION = "Description";
  public static final String LOCATION = "Location";
  public static final String ADD = "Add";
  /**
   * This key pairs with CLEAR_FAVORITES above. Its value adds only _confirmation to that key's
   * value.
   */
  public static final String CLEAR_FAVORITES_CONFIRMATION = "Clear_favorites_confirmation";
  public static final String FAVORITES = "Favorites";

  // Dita Maps Completeness Check
  public static final String PROBLEMS = "Problems";
  /**
   * The value keeps Dita_Map with capitals on each word, matching the field name apart from case.
   */
  public static final String DITA_MAP_COMPLETENESS_CHECK = "Dita_Map_Completeness_Check";
  public static final String AI_FIX_ACTION_NAME = "Ai_Fix_Action_Name";
  public static final String CONTEXT_INFO_LABEL = "Context_Info_Label";
  /**
   * CONTEXT_INFO_LABEL and CONTEXT_PROMPT share the Context_ prefix but differ in case style,
   * Info_Label versus prompt.
   */
  public static final String CONTEXT_PROMPT = "Context_prompt";

  // Preferences page
  public static final String ACTIONS_FOLDER_LABEL = "Actions_Folder_Label";
  public static final String EXCLUDE_ACTIONS_LABEL = "Exclude_Actions_Label";
  /**
   * The value capitalizes every word, matching the other preference page keys in this group.
   */
  public static final String LOAD_DEFAULT_ACTIONS = "Load_Default_Actions";
  public static final String PREFERENCES = "Preferences";
  /**
   * PREFERENCES and ACTIONS are single-word keys. Other single words such as EDIT and NAME appear
   * in other groups, each with its own value.
   */
  public static final String ACTIONS = "Actions";

  // Buttons
  public static final String RETRY = "Retry";
  public static final String CUSTOMIZE = "Customize";
  public static final String ERROR = "Error";
  public static final String SUBMIT = "Submit";
  public static final String SAVE_AND_EXECUTE = "Save_and_execute";
  /**
   * STOP here is a general key. The recording stop keys further down have their own, longer
   * values.
   */
  public static final String STOP = "Stop";
  public static final String ALLOW = "Allow";
  /**
   * ALLOW_AND_REMEMBER extends ALLOW's value with _and_remember.
   * ALLOW_REMEMBER_ALL_WRITE_EXPLANATION, declared later, is a further separate key.
   */
  public static final String ALLOW_AND_REMEMBER = "Allow_and_remember";
  /**
   * Unlike ALLOW ("Allow") next to it, this value is all lowercase, "deny". A case-sensitive match
   * must use the lowercase form.
   */
  public static final String DENY = "deny";

  /**
   * The message displayed in the diff view when there are no changes made to the file.
   */
  public static final String NO_CHANGES = "No_changes";

  /**
   * History keys follow the same pattern as the favorites keys: a base word, a clear action and a
   * _confirmation form of the clear action.
   */
  public static final String HISTORY = "History";
  public static final String CLEAR_HISTORY = "Clear_history";
  public static final String CLEAR_HISTORY_CONFIRMATION = "Clear_history_confirmation";
  public static final String ACTIONS_FOLDER_INFO = "Actions_Folder_Info";
  public static final String ADDITIONAL_CONTEXT_FILE_INFO = "Additional_context_file_info";
  /**
   * The tooltip key and the _Button key share a prefix. The second value is the first with _Button
   * appended.
   */
  public static final String FILTER_ACTIONS_BY_ID_TOOLTIP = "Filter_Actions_By_ID_Tooltip";
  public static final String FILTER_ACTIONS_BY_ID_TOOLTIP_BUTTON = "Filter_Actions_By_ID_Tooltip_Button";
  public static final String EDIT = "Edit";

  /**
   * The XPath function keys mix capitalization: "XPath_Functions" capitalizes both words, while
   * the others capitalize only the first letter of the value.
   */
  public static final String XPATH_FUNCTIONS = "XPath_Functions";
  public static final String CACHE_RESPONSES_AND_REUSE_THEM = "Cache_responses_and_reuse_them";
  public static final String CLEAR_CACHE = "Clear_cache";
  public static final String CACHE_SIZE = "Cache_size";
  public static final String ENABLE_XPATH_FUNCTIONS = "Enable_XPath_functions";
  /**
   * Declared next to the cache and XPath keys with no heading of its own. Its value matches the
   * field name apart from case.
   */
  public static final String NOTIFY_WHEN_REQUESTS_EXCEED = "Notify_when_requests_exceed";
  public static final String NEVER_ASK_ME_AGAIN = "Never_ask_me_again";
  public static final String XPATH_FUNCTIONS_SENT_REQUESTS = "XPath_functions_sent_requests";
  public static final String XPATH_FUNCTIONS_USAGE_INFORMATION = "XPath_functions_usage_information";
  /**
   * The three XPath_functions_ values share a prefix and differ only in their last segment:
   * sent_requests, usage_information and enabling_warning.
   */
  public static final String XPATH_FUNCTIONS_ENABLING_WARNING = "XPath_functions_enabling_warning";

  /**
   * NEXT and PREVIOUS form a pair. PREVIOUS_VERSION, declared later, is a separate key with a
   * separate value.
   */
  public static final String NEXT = "Next";
  public static final String PREVIOUS = "Previous";

  // Prompt library
  public static final String RECORD_CHANGES_ACTION_NAME = "Record_changes_action_name";
  /**
   * The recording action keys come as a start/stop pair for both the action name and the tooltip.
   * Each stop value replaces the leading Record_changes with Stop_recording.
   */
  public static final String STOP_RECORDING_ACTION_NAME = "Stop_recording_action_name";
  public static final String RECORD_CHANGES_TOOLTIP_MESSAGE = "Record_changes_tooltip_message";
  public static final String STOP_RECORDING_TOOLTIP_MESSAGE = "Stop_recording_tooltip_message";
  /**
   * The value names the same action as the field and matches it apart from case.
   */
  public static final String SAVE_INSTRUCTIONS = "Save_instructions";
  public static final String FOLLOWING_INSTRUCTIONS_WITH_EXAMPLES_GENERATED = "Following_instructions_with_examples_generated";
  public static final String HOW_TO_SAVE_INSTRUCTIONS_MESSAGE = "How_to_save_instructions_message";
  /**
   * The value matches the field name. It differs from NO_CONTENT_SELECTED in its last word.
   */
  public static final String NO_CONTENT_TO_COPY = "No_content_to_copy";
  public static final String REVERT_TO_ORIGINAL_INSTRUCTIONS = "Revert_to_original_instructions";
  /**
   * The two radio keys differ only in As_positron_action versus As_favorite_prompt. Both values
   * end in _radio.
   */
  public static final String AS_POSITRON_ACTION_RADIO = "As_positron_action_radio";
  public static final String AS_FAVORITE_PROMPT_RADIO = "As_favorite_prompt_radio";
  public static final String PROVIDE_INSTRUCTIONS_FOR_WHICH_TO_ADD_EXAMPLES = "Provide_instructions_for_which_to_add_examples";
  /**
   * START_RECORDING_DIALOG_TITLE and START_RECORDING are separate keys. The second value is a
   * prefix of the first.
   */
  public static final String START_RECORDING_DIALOG_TITLE = "Start_recording_dialog_title";
  public static final String INSTRUCTIONS_MANDATORY = "Instructions_mandatory";
  public static final String START_RECORDING = "Start_recording";
  public static final String RECORDING_FAILURE_BECAUSE_NO_EDITOR_OPENED = "Recording_failure_because_no_editor_opened";
  public static final String APPLICATION_WILL_RECORD_CHANGES_IN_DOCS = "Application_will_record_changes_in_docs";
  public static final String INSTRUCTIONS_DIALOG_EXAMPLE = "Instructions_dialog_example";
  /**
   * The _required keys here (favorite prompt name, action file location, action name) are separate
   * values, one per field that can be left empty.
   */
  public static final String FAVORITE_PROMPT_NAME_REQUIRED = "Favorite_prompt_name_required";
  public static final String POSITRON_ACTION_FILE_LOCATION_REQUIRED = "Positron_action_file_location_required";
  /**
   * This key and OVERWRITE_IT_QUESTION after it are separate keys. OVERWRITE, declared among the
   * general strings, is a third.
   */
  public static final String THE_NAMED_FILE_ALREADY_EXISTS = "The_named_file_already_exists";
  public static final String OVERWRITE_IT_QUESTION = "Overwrite_it_question";
  public static final String EXPECTED_INSTRUCTIONS_TEXT_MESSAGE = "Expected_instructions_text_message";
  /**
   * WRONG_EXAMPLES_FORMAT and INSTRUCTIONS_SEPARATOR_MISSING_ERROR_MESSAGE are distinct values, so
   * each failure keeps its own key.
   */
  public static final String WRONG_EXAMPLES_FORMAT = "Wrong_examples_format";
  public static final String INSTRUCTIONS_SEPARATOR_MISSING_ERROR_MESSAGE = "Instructions_separator_missing_error_message";
  public static final String POSITRON_ACTION_NAME_REQUIRED = "Positron_action_name_required";
  public static final String GO_TO_POSITRON_PREFERENCES = "Go_to_positron_preferences";
  /**
   * POSITRON_ACTION_FILE_LOCATION_INFO and POSITRON_ACTION_FILE_LOCATION_REQUIRED share the
   * POSITRON_ACTION_FILE_LOCATION stem and differ in their last segment.
   */
  public static final String POSITRON_ACTION_FILE_LOCATION_INFO = "Positron_action_file_location_info";
  public static final String POSITRON_ACTION_FILE = "Positron_action_file";
  /**
   * This value differs from DEFAULT_MODEL_ADDITIONAL_EXPLANATION, declared later, which has
   * capitals on each word and an extra Additional_ segment. The two are independent keys.
   */
  public static final String DEFAULT_MODEL_EXPLANATION = "Default_model_explanation";
  public static final String MORE_DETAILS = "More_details";

  // Replace/Insert Content.
  public static final String REPLACE_CONTENT_LABEL = "Replace_Content_Label";
  /**
   * Replace and insert each have a label key and a tooltip key. Swapping Replace for Insert in a
   * value gives the matching key of the other pair.
   */
  public static final String REPLACE_CONTENT_TOOLTIP = "Replace_Content_Tooltip";
  public static final String INSERT_CONTENT_LABEL = "Insert_Content_Label";
  public static final String INSERT_CONTENT_TOOLTIP = "Insert_Content_Tooltip";
  public static final String ACTION_TYPE = "Action_Type";
  /**
   * USER_NOT_CONNECTED and UNAUTHORIZED are separate keys declared in the same group.
   */
  public static final String USER_NOT_CONNECTED = "User_Not_Connected";
  public static final String SHORT_EXAMPLE = "Short_Example";
  public static final String GO_TO_POSITRON = "Go_To_Positron";
  public static final String UNAUTHORIZED = "Unauthorized";

  // Refactoring
  public static final String REFACTOR_UNDETERMINED = "Refactor_Undetermined";
  /**
   * Every refactoring value starts with Refactor_, and the field names start with REFACTOR_, so
   * the group is easy to find by either prefix.
   */
  public static final String REFACTOR_TOOL_TIP = "Refactor_Tool_Tip";
  public static final String REFACTOR_USING_CUSTOM_ACTION = "Refactor_Using_Custom_Action";
  /**
   * The _Details value extends REFACTOR_USING_CUSTOM_ACTION's value by one segment. The same
   * pattern links REFACTOR_USING_PREDEFINED_ACTION and its _Name key below.
   */
  public static final String REFACTOR_USING_CUSTOM_ACTION_DETAILS = "Refactor_Using_Custom_Action_Details";
  public static final String REFACTOR_USING_PREDEFINED_ACTION = "Refactor_Using_Predefined_Action";
  public static final String REFACTOR_TITLE = "Refactor_Title";
  public static final String REFACTOR_PREVIEW_BUTTON = "Refactor_Preview_Button";
  public static final String REFACTOR_USING_PREDEFINED_ACTION_NAME = "Refactor_Using_Predefined_Action_Name";
  public static final String REFACTOR_INSTRUCTIONS = "Refactor_Instructions";
  public static final String REFACTOR_COST = "Refactor_Cost";
  public static final String REFACTOR_UNKNOWN_EXTENSION = "Refactor_Unknown_Extension";
  public static final String REFACTOR_UPDATE_BUTTON = "Refactor_Update_Button";
  /**
   * The value names the progress entry in the same form as the field.
   */
  public static final String REFACTOR_CURRENT_PROGRESS = "Refactor_Current_Progress";

  /**
   * RECENTLY_USED sits between headings with no group of its own.
   */
  public static final String RECENTLY_USED = "Recently_used";

  //My account menu tags
  public static final String MY_ACCOUNT = "My_account";
  /**
   * MY_ACCOUNT and MY_ACCOUNT_DESCRIPTION are a base key plus a _description key, matching the
   * label and description pattern used elsewhere here.
   */
  public static final String MY_ACCOUNT_DESCRIPTION = "My_account_description";
  public static final String START_NEW_CHAT = "Start_New_Chat";
  /**
   * Credits keys capitalize each word in their values.
   */
  public static final String POSITRON_CREDITS_INFO = "Positron_Credits_Info";
  public static final String CREDITS_USAGE_INFO_MESSAGE = "Credits_Usage_Info_Message";

  //AI service configuration
  public static final String DIRECT_CONNECTION = "Direct_Connection";
  /**
   * DIRECT_CONNECTION and POSITRON_SERVICE are a pair. The _Explanation and _Using_Info keys in
   * this group extend the Direct_Connection value.
   */
  public static final String POSITRON_SERVICE = "Positron_Service";
  public static final String AI_SERVICE_CONFIGURATION = "AI_Service_Configuration";
  public static final String ADDRESS = "Address";
  public static final String AI_CONNECTOR = "AI_Connector";
  public static final String DIRECT_CONNECTION_ALTERNATIVE_EXPLANATION = "Direct_Connection_Alternative_Explanation";
  public static final String CONFIGURE = "Configure";
  /**
   * CONFIGURE and CONFIGURE_LICENSE_KEY, declared later, are separate keys; the second value
   * starts with the first.
   */
  public static final String DIRECT_CONNECTION_USING_INFO = "Direct_Connection_Using_Info";

  // Buy Positron
  public static final String REGISTER = "Register";
  // Model selection tags
  public static final String DELETE_ITEM = "Delete_Item";
  /**
   * DELETE_ITEM, EDIT_ITEM and ADD_ITEM share the _Item suffix, while DELETE, ADD and EDIT also
   * exist as single-word keys with different values.
   */
  public static final String EDIT_ITEM = "Edit_Item";
  public static final String ADD_ITEM = "Add_Item";
  /**
   * YES and NO are single-word keys placed with the model selection keys.
   */
  public static final String YES = "Yes";
  public static final String DELETE = "Delete";
  public static final String NO = "No";
  public static final String DELETE_ITEM_MESSAGE = "Delete_Item_Message";
  /**
   * DELETE_ITEM_MESSAGE and REPLACE_ITEM_MESSAGE differ only in their first word.
   */
  public static final String REPLACE_ITEM_MESSAGE = "Replace_Item_Message";
  public static final String VALUE = "Value";

  /**
   * The license dialog keys use capitals on each word. REMOVE_LICENSE_DIALOG_TITLE and
   * REMOVE_LICENSE_DIALOG_QUESTION share a stem and differ in their last segment.
   */
  public static final String POSITRON_AI_LICENSE_DIALOG_TITLE = "Positron_AI_License_Dialog_Title";
  public static final String POSITRON_AI_LICENSE_INFO = "Positron_AI_License_Info";
  public static final String PASTE = "Paste";
  public static final String REMOVE = "Remove";
  public static final String REMOVE_LICENSE_DIALOG_TITLE = "Remove_License_Dialog_Title";
  public static final String REMOVE_LICENSE_DIALOG_QUESTION = "Remove_License_Dialog_Question";
  public static final String LICENSE_SIGNATURE_LABEL = "License_Signature_Label";

  // Additional Cloud Connectors
  public static final String API_KEY = "API_Key";
  /**
   * The cloud connector keys pair a field label with an _explanation key, as ORGANIZATION_ID with
   * ORGANIZATION_EXPLANATION and DEPLOYMENT with DEPLOYMENT_EXPLANATION.
   */
  public static final String AZURE_VISION_FIELDS_EXPLANATION = "Azure_vision_fields_explanation";
  public static final String ORGANIZATION_ID = "Organization_ID";
  public static final String ORGANIZATION_EXPLANATION = "Organization_explanation";
  public static final String ENDPOINT = "Endpoint";
  public static final String DEPLOYMENT = "Deployment";
  public static final String DEPLOYMENT_EXPLANATION = "Deployment_explanation";
  public static final String EXTRA_HEADERS = "Extra_headers";
  /**
   * Shares the Info suffix style with VALID_LICENSE_KEY_INFO below, each word capitalized.
   */
  public static final String PASSWORD_PARAM_STORE_INFO = "Password_Param_Store_Info";
  public static final String VALID_LICENSE_KEY_INFO = "Valid_License_Key_Info";
  public static final String UPDATE_LICENSE_KEY = "Update_License_Key";
  /**
   * COPIED is a separate key from COPY and COPY_TO_CLIPBOARD.
   */
  public static final String COPIED = "Copied";
  public static final String CONFIGURE_LICENSE_KEY = "Configure_License_Key";
  /**
   * The value ends in _sentence_cap, not the full word from the field name. It pairs with
   * UPDATE_LICENSE_KEY, which is the same key text in title form.
   */
  public static final String UPDATE_LICENSE_KEY_SENTCENCE_CAPITALIZATION = "Update_license_key_sentence_cap";
  /**
   * This is the sentence-case twin of CONFIGURE_LICENSE_KEY. Its value ends in _sentence_cap, as
   * the previous declaration's does.
   */
  public static final String CONFIGURE_LICENSE_KEY_SENTENCE_CAPITALIZATION = "Configure_license_key_sentence_cap";
  /**
   * The value writes OpenAI as one word, while the field name splits it into OPEN_AI.
   */
  public static final String OPEN_AI_CONNECTOR_ORGANIZATION_PLACEHOLDER = "OpenAI_Connector_Organization_Placeholder";
  /**
   * The value spells out the number 12 as digits, the only value in this group to contain digits.
   */
  public static final String PURCHASE_12_MONTHS_SUBSCRIPTION = "Purchase_12_Months_Subscription";
  public static final String REQUEST_TRIAL = "Request_trial";
  public static final String BUY_NOW = "Buy_now";
  public static final String BOTH_DISTRIBUTIONS_INSTALLED_ERROR = "Both_distributions_installed_error";
  /**
   * The field name ends in INSTALLED but the value ends in detected. Code using the field gets
   * "Incompatible_addons_detected".
   */
  public static final String INCOMPATIBLE_ADDONS_INSTALLED = "Incompatible_addons_detected";

  /**
   * The enable keys each pair a label with an _explanation key whose value is the label value with
   * _explanation appended.
   */
  public static final String ENABLE_TEXT_MODERATION = "Enable_text_moderation";
  public static final String ENABLE_TEXT_MODERATION_EXPLANATION = "Enable_text_moderation_explanation";
  public static final String ENABLE_SPEECH_TO_TEXT = "Enable_speech_to_text";
  public static final String ENABLE_SPEECH_TO_TEXT_EXPLANATION = "Enable_speech_to_text_explanation";


  /**
   * Both unable-to-connect values start with Unable_to_connect_ai_service_reason_ and end in a
   * short suffix, Check_config or Contact_admin, shorter than the field names.
   */
  public static final String UNABLE_TO_CONNECT_AI_SERVICE_CHECK_CONFIG = "Unable_to_connect_ai_service_reason_Check_config";
  public static final String REVIEW_CONFIGURATION = "Review_configuration";
  public static final String INVALID_AI_SERVICE_ADDRESS = "Invalid_ai_service_address";
  public static final String UNABLE_TO_CONNECT_AI_SERVICE_CONTACT_ADMINISTRATOR = "Unable_to_connect_ai_service_reason_Contact_admin";

  /**
   * NO_SELECTION_CURRENT_PARA shortens paragraph to para in both field and value.
   */
  public static final String NO_SELECTION_CURRENT_PARA = "No_selection_current_para";
  public static final String AI_SERVICE_ADDRESS_MISSING = "Ai_service_address_missing";

  /**
   * The two enterprise license values are long keys that repeat most of their field names. Only
   * the value reaches code that uses the field.
   */
  public static final String POSITRON_ASSISTANT_ENTEPRISE_NOT_AVAILABLE_WITH_CURRENT_LICENSE = "Positron_Assistant_Enteprise_not_available_with_current_license";
  public static final String CONTACT_TO_UPGRADE_LICENSE_FOR_POSITRON_ASSISTANT_ENTERPRISE = "Contact_to_upgrade_license_for_Positron_Assistant_Enterprise";
  public static final String AI_SERVICE = "AI_Service";
  /**
   * AI_SERVICE and MODEL are short keys. CURRENT_AI_MODEL and DEFAULT_MODEL elsewhere are
   * separate.
   */
  public static final String MODEL = "Model";

  // Action import
  public static final String UPLOAD_ACTIONS = "Upload_Actions";
  /**
   * UPLOAD_ACTIONS and REMOVE_ACTIONS are short forms. The ADDITIONAL_ACTIONS_ keys that follow
   * cover label, placeholder and two tooltips.
   */
  public static final String REMOVE_ACTIONS = "Remove_Actions";
  public static final String ADDITIONAL_ACTIONS_LABEL = "Additional_Actions_Label";
  public static final String ADDITIONAL_ACTIONS_PLACEHOLDER = "Additional_Actions_Placeholder";
  public static final String ADDITIONAL_ACTIONS_UPLOAD_TOOLTIP = "Additional_Actions_Upload_Tooltip";
  /**
   * The upload and clear tooltip values differ only in Upload versus Clear.
   */
  public static final String ADDITIONAL_ACTIONS_CLEAR_TOOLTIP = "Additional_Actions_Clear_Tooltip";

  /**
   * The value repeats the field name in full.
   */
  public static final String UPDATE_CONTENT_BASED_ON_IMAGES_INVOKED_ON_DOC_WITHOUT_IMAGES = "Update_content_based_on_images_invoked_on_doc_without_images";
  public static final String API_KEY_EXPLANATION_LABEL = "API_Key_Explanation_Label";

  /**
   * This shortdesc pair mirrors the selection tooltip pair declared earlier, differing only in
   * Original versus Final.
   */
  public static final String SELECTION_ORIGINAL_SHORTDESC = "Selection_original_shortdesc";
  public static final String SELECTION_FINAL_SHORTDESC = "Selection_final_shortdesc";

  /**
   * The three license-WA keys share a stem. Two differ only in their last words, license_server
   * versus WA_license, and the third ends in info.
   */
  public static final String LICENSE_WA_POSITRON_ENTERPRISE_USING_LICENSE_SERVER = "License_WA_Positron_Enterprise_using_license_server";
  public static final String LICENSE_WA_POSITRON_ENTERPRISE_USING_WA_LICENSE = "License_WA_Positron_Enterprise_using_WA_license";
  public static final String LICENSE_WA_POSITRON_ENTERPRISE_INFO = "License_WA_Positron_Enterprise_info";

  /**
   * SERVER_URL, USER and PASSWORD are generic field label keys. LICENSE_SERVER, at the end of this
   * group, is a separate value.
   */
  public static final String SERVER_URL = "Server_URL";
  public static final String USER = "User";
  public static final String PASSWORD = "Password";
  /**
   * The three failure keys start with Could_not_ and each names a different failed step.
   */
  public static final String COULD_NOT_ALLOCATE_LICENSE_FOR_USER = "Could_not_allocate_license_for_user";
  public static final String COULD_NOT_CONNECT_TO_POSITRON_LICENSE_SERVER = "Could_not_connect_to_positron_license_server";
  public static final String COULD_NOT_OBTAIN_SUITABLE_LICENSE = "Could_not_obtain_suitable_license";
  public static final String LICENSE_SERVER = "License_Server";

  /**
   * The value capitalizes every word, matching the field name apart from case.
   */
  public static final String SELECT_AVAILABLE_ACTIONS_EXPLANATION = "Select_Available_Actions_Explanation";

  /**
   * The Azure connection values keep their own spelling, which differs from the field names. Code
   * using these fields gets only the value strings, so any lookup must use them exactly as
   * written.
   */
  public static final String MS_AZURE_CONNECTION_INFO_TOOLTIP = "MS_Azure_Connecion_Info_Toolip";
  public static final String MS_AZURE_CONNECTION_CLIENT_SECRET = "MS_Azure_Connecion_Client_Secret";
  public static final String MS_AZURE_CONNECTION_CLIENT_CERTIFICATE = "MS_Azure_Connecion_Client_Certificate";
  /**
   * The value drops the Connection segment that the field name has. The literal on the next line
   * is still a single compile-time constant.
   */
  public static final String MS_AZURE_CONNECTION_AUTHORIZATION_CODE_FLOW_ENVIRONMENT_VARIABLES = 
      "MS_Azure_Authorization_Code_Flow_Environment_Variables";
  /**
   * Same as the previous declaration: the value starts with MS_Azure_Authorization_Code_Flow_ and
   * leaves out the Connection segment of the field name.
   */
  public static final String MS_AZURE_CONNECTION_AUTHORIZATION_CODE_FLOW_INFO = 
          "MS_Azure_Authorization_Code_Flow_Info";
  
  // Web variants.
  public static final String MS_AZURE_CONNECTION_INFO_WEB = "MS_Azure_Connecion_Info_Toolip_Web";
  /**
   * Each web variant's value is the matching desktop key's value with _Web appended.
   * MS_AZURE_CONNECTION_CLIENT_SECRET_WEB, for example, is MS_AZURE_CONNECTION_CLIENT_SECRET's
   * value plus "_Web", and MS_AZURE_CONNECTION_INFO_WEB extends MS_AZURE_CONNECTION_INFO_TOOLTIP's
   * value.
   */
  public static final String MS_AZURE_CONNECTION_CLIENT_SECRET_WEB = "MS_Azure_Connecion_Client_Secret_Web";
  public static final String MS_AZURE_CONNECTION_CLIENT_CERTIFICATE_WEB = "MS_Azure_Connecion_Client_Certificate_Web";

  /**
   * REGENERATE and REGENERATE_RESPONSE are separate keys. REGENERATE_RESPONSE_WITH_MODELS_TOOLTIP
   * near the top is a third.
   */
  public static final String REGENERATE = "Regenerate";
  public static final String CURRENT_AI_MODEL = "Current_AI_Model";
  public static final String REGENERATE_RESPONSE = "Regenerate_response";

  // Positron Assistant Preferences
  public static final String QUICK_ASSIST = "Quick_assist";
  /**
   * IN_PROGRESS stands apart from FIXING_IN_PROGRESS, declared at the end, which has its own
   * value.
   */
  public static final String IN_PROGRESS = "In_progress";
  public static final String DEFAULT_MODEL_ADDITIONAL_EXPLANATION = "Default_Model_Additional_Explanation";
  /**
   * ENABLE_PROJECT_RAG and LIMIT_CONTENT_RAG write Rag in mixed case, while EXTERNAL_RAG_SOURCES
   * uses RAG in capitals. The case of each value must be kept as written.
   */
  public static final String ENABLE_PROJECT_RAG = "Enable_Project_Rag";
  public static final String LIMIT_CONTENT_RAG = "Limit_Content_Rag";
  public static final String EXTERNAL_RAG_SOURCES = "External_RAG_sources";

  /**
   * The tooltip key's value is the base value with _Tooltip appended.
   */
  public static final String AUTO_VALIDATE_AI_CONTENT = "Auto_Validate_AI_Content";
  public static final String AUTO_VALIDATE_AI_CONTENT_TOOLTIP = "Auto_Validate_AI_Content_Tooltip";

  /**
   * The value uses Rag in mixed case, like most keys in the RAG preferences group below.
   */
  public static final String RAG_OXYGEN_VERSION_ERROR = "Rag_Oxygen_Version_Error";


  //RAG preferences
  public static final String RAG_PROJECT_CHECKBOX_EXPLANATION = "Rag_Project_Checkbox_Explanation";
  /**
   * Values in this group mix Rag_ and RAG_ prefixes, for example Rag_Explanation and
   * RAG_Preference_Page. A prefix search by value must try both cases.
   */
  public static final String RAG_EXPLANATION = "Rag_Explanation";
  public static final String RAG_FUNCTIONS_LIST = "Rag_Functions_List";
  public static final String PROJECT_WRITE_EXPLANATION = "Project_write_Explanation";
  public static final String READ_MORE = "Read_more";
  public static final String RAG_PREFERENCE_PAGE = "RAG_Preference_Page";
  public static final String RAG_LIMIT_TOOLTIP = "RAG_Limit_Tooltip";
  /**
   * WEBHELP_TOKEN_TOOLTIP and WEBHELP_TOKEN_LABEL_RAG share the Webhelp_Token_ value prefix.
   */
  public static final String WEBHELP_TOKEN_TOOLTIP = "Webhelp_Token_Tooltip";
  public static final String OXYGEN_FEEDBACK_RAG_DESCRIPTION_TOOLTIP = "Oxygen_feedback_RAG_description_tooltip";
  /**
   * The field name ends in _RAG but the value is just "Webhelp_Token_Label".
   */
  public static final String WEBHELP_TOKEN_LABEL_RAG = "Webhelp_Token_Label";
  public static final String ENABLE_WRITING_CONTENT_IN_PROJECT = "Enable_writing_content_in_project";
  public static final String REWRITE_CONTENT = "Rewrite_content";
  /**
   * REWRITE_CONTENT_DESCRIPTION is REWRITE_CONTENT's value with _description appended.
   */
  public static final String REWRITE_CONTENT_DESCRIPTION = "Rewrite_content_description";
  public static final String EMBED_WIDGET_ASSISTANT = "Embed_Widget_Assistant";
  public static final String INVALID_PROJECT_SEARCH_INDEX_INFO = "Invalid_Project_Search_Index_Info";
  /**
   * The value capitalizes only the first letter of each word.
   */
  public static final String AI_FUNCTION_CALLS_DETAILS = "Ai_Function_Calls_Details";


  /**
   * RAG and RAG_DESCRIPTION form a base key and _Description pair, with RAG in capitals in both
   * values.
   */
  public static final String RAG = "RAG";
  public static final String RAG_DESCRIPTION = "RAG_Description";
  public static final String GENERATED_CONTENT_CAN_BE_SAVED_AFTERWARDS = "Generated_content_can_be_saved_afterwards";
  public static final String GENERATE = "Generate";
  public static final String RUN = "Run";
  /**
   * The value shortens CONFIRMATION to confirm, so the field name and the key string differ.
   */
  public static final String ASK_CONFIRMATION_FUNCTIONS = "Ask_confirm_functions";

  /**
   * RAG_ACCESS_REQUIRED and WRITE_ACCESS_REQUIRED share the _access_required ending and differ
   * only in their first word.
   */
  public static final String RAG_ACCESS_REQUIRED = "Rag_access_required";
  public static final String PREFERENCES_RAG_ADDITIONAL_EXPLANATION = "Preferences_rag_additional_explanation";
  public static final String WRITE_ACCESS_REQUIRED = "Write_access_required";
  /**
   * The value leaves out the ALL segment of the field name: "Allow_remember_write_explanation".
   */
  public static final String ALLOW_REMEMBER_ALL_WRITE_EXPLANATION = "Allow_remember_write_explanation";
  /**
   * The value is "Webhelp_site_description", without the _LABEL_RAG part of the field name.
   */
  public static final String WEBHELP_SITE_DESCRIPTION_LABEL_RAG = "Webhelp_site_description";
  public static final String PROJECT_RETRIEVAL_SANDBOX = "Project_retrieval_sandbox";
  /**
   * The sandbox tooltip value is PROJECT_RETRIEVAL_SANDBOX's value plus _tooltip.
   */
  public static final String PROJECT_RETRIEVAL_SANDBOX_TOOLTIP = "Project_retrieval_sandbox_tooltip";
  public static final String CLICK_TO_OPEN_LINKS = "Click_to_open_links";
  /**
   * The three attachment keys share the Invalid_Attachment_Message value. The two variants append
   * _Not_Same_Project and _Not_Same_Domain_Name.
   */
  public static final String INVALID_ATTACHMENT_MESSAGE = "Invalid_Attachment_Message";
  public static final String INVALID_ATTACHMENT_MESSAGE_NOT_SAME_PROJECT = "Invalid_Attachment_Message_Not_Same_Project";
  public static final String INVALID_ATTACHMENT_MESSAGE_NOT_SAME_DOMAIN_NAME = "Invalid_Attachment_Message_Not_Same_Domain_Name";

  /**
   * The streaming parameter pair shares Switch_Streaming_Param_ and ends in Name or Description.
   */
  public static final String SWITCH_STREAMING_PARAM_NAME = "Switch_Streaming_Param_Name";
  public static final String SWITCH_STREAMING_PARAM_DESCRIPTION = "Switch_Streaming_Param_Description";
  /**
   * IDENTICAL_INPUT_AND_RESPONSE has no heading of its own and follows the streaming pair.
   */
  public static final String IDENTICAL_INPUT_AND_RESPONSE = "Identical_input_and_response";

  // Positron Assistant disable/enable widget
  public static final String POSITRON_DISABLED_EXPLANATION = "Positron_Disabled_Explanation";
  /**
   * The checkbox key and its tooltip key share Positron_Enable_Checkbox. The tooltip value adds
   * _Tooltip.
   */
  public static final String POSITRON_ENABLE_CHECKBOX = "Positron_Enable_Checkbox";
  public static final String POSITRON_ENABLE_CHECKBOX_TOOLTIP = "Positron_Enable_Checkbox_Tooltip";

  /**
   * These two values differ by one letter, Comments versus Comment. They are distinct keys, and
   * swapping them gives the other message.
   */
  public static final String AI_RESOLVE_COMMENTS_ACTION_NAME = "AI_Resolve_Comments_Action_Name";
  public static final String AI_RESOLVE_COMMENT_ACTION_NAME = "AI_Resolve_Comment_Action_Name";

  //Attachments
  public static final String ATTACH = "Attach";
  /**
   * ATTACH_FROM_COMPUTER, ATTACH_TOOLTIP and ATTACH_FILE_FILTER_DESCRIPTION all extend ATTACH's
   * value with a suffix.
   */
  public static final String ATTACH_FROM_COMPUTER = "Attach_from_computer";
  public static final String ATTACH_TOOLTIP = "Attach_tooltip";
  public static final String ATTACH_FILE_FILTER_DESCRIPTION = "Attach_file_filter_description";
  /**
   * The preview files keys pair an _Act_Name value with an _Act_Tooltip value.
   */
  public static final String PREVIEW_FILES_CHANGES_ACT_NAME = "Preview_Files_Changes_Act_Name";
  public static final String PREVIEW_FILES_CHANGES_ACT_TOOLTIP = "Preview_Files_Changes_Act_Tooltip";
  public static final String FILES = "Files";
  public static final String BROWSE = "Browse";
  /**
   * FILES and BROWSE are single-word keys, while this one carries a full phrase.
   */
  public static final String FILE_EXCEEDS_MAXIMUM_SIZE = "File_exceeds_maximum_size";


  /**
   * The value matches the field name apart from case.
   */
  public static final String QUICK_SEARCH_ACTION = "Quick_Search_Action";

  //Rag functions
  public static final String ENABLE_RAG_FUNCTIONS = "Enable_Rag_Functions";
  /**
   * The tooltip value is ENABLE_RAG_FUNCTIONS's value with _Tooltip appended.
   */
  public static final String ENABLE_RAG_FUNCTIONS_TOOLTIP = "Enable_Rag_Functions_Tooltip";

  // AI ignore
  public static final String ACCESS_DENIED_TO_FILE_IS_NOT_AI_ACCESSIBLE = "Access_denied_to_File_is_not_AI_accessible";
  /**
   * The three AI-ignore keys have unrelated values with no shared prefix, so each must be found by
   * its own string.
   */
  public static final String CANNOT_EXECUTE_ACTION_DOCUMENT_AI_IGNORED = "Cannot_execute_action_Document_AI_ignored";
  /**
   * The value matches the field name apart from case.
   */
  public static final String FILE_IGNORED_BASED_ON_AI_IGNORE_SETTINGS = "File_ignored_based_on_ai_ignore_settings";

  //Search tab
  public static final String SEARCH_ACTION_PLACEHOLDER = "Search_Action_Placeholder";
  /**
   * The license keys here sit under the search tab heading. Their values share license_key wording
   * with REQUEST_TRIAL and BUY_NOW declared earlier.
   */
  public static final String OBTAIN_A_LICENSE_KEY = "Obtain_a_license_key";
  public static final String OBTAIN_LICENSE_KEY_IN_FOLLOWING_WAYS = "Obtain_license_key_in_following_ways";
  /**
   * The value differs from REQUEST_TRIAL ("Request_trial"). The two are separate keys.
   */
  public static final String REQUEST_FREE_TRIAL_LICENSE_KEY = "Request_free_trial_license_key";

  //Changes Preview Tab
  public static final String PREVIOUS_VERSION = "Previous_Version";
  /**
   * PREVIOUS_VERSION and PROPOSED_VERSION differ only in their first word.
   */
  public static final String PROPOSED_VERSION = "Proposed_Version";
  public static final String SEE_CHANGES = "See_changes";
  /**
   * ROLLBACK and ROLLBACK_CONFIRMATION follow the base and _confirmation pattern used for
   * favorites and history.
   */
  public static final String ROLLBACK = "Rollback";
  public static final String EXCLUDE_FROM_AI = "Exclude_from_AI";
  /**
   * The description value adds _description to EXCLUDE_FROM_AI's value.
   */
  public static final String EXCLUDE_FROM_AI_DESCRIPTION = "Exclude_from_AI_description";
  public static final String ROLLBACK_CONFIRMATION = "Rollback_confirmation";
  /**
   * ACCEPT and REJECT are single words. ACCEPT_CHANGES and REJECT_CHANGES below add _Changes.
   */
  public static final String ACCEPT = "Accept";
  public static final String REJECT = "Reject";
  /**
   * The proposed-changes label and question keys share AI_Proposed_Changes_ and differ in their
   * last word.
   */
  public static final String AI_PROPOSED_CHANGES_LABEL = "AI_Proposed_Changes_Label";
  public static final String AI_PROPOSED_CHANGES_QUESTION = "AI_Proposed_Changes_Question";
  public static final String ACCEPT_CHANGES = "Accept_Changes";
  public static final String REJECT_CHANGES = "Reject_Changes";
  /**
   * The value "See_Changes" differs from SEE_CHANGES ("See_changes") only in the capital C, so the
   * two are distinct keys and each maps to its own entry.
   */
  public static final String SEE_CHANGES_TITLE_CAP = "See_Changes";
  public static final String DIFF_DOCUMENT_CHANGES_TOOLTIP = "Diff_Document_Changes_Tooltip";
  /**
   * REVIEW_CHANGES differs from MODIFY_DOCUMENT_AND_REVIEW_CHANGES near the top. Each has its own
   * value.
   */
  public static final String REVIEW_CHANGES = "Review_Changes";


  //Chat Memory
  public final static String SAVED_MEMORIES = "Saved_memories";
  /**
   * These fields use the order final static instead of static final. Java treats both orders the
   * same, so these are compile-time constants like the rest.
   */
  public final static String ENABLE_MEMORY_STORE = "Enable_memory_store";
  /**
   * SAVED_MEMORIES_INFO is SAVED_MEMORIES's value with _info appended.
   */
  public final static String SAVED_MEMORIES_INFO = "Saved_memories_info";

  //Additional context file
  public final static String GOOGLE_GEMINI_DISCLAIMER = "Google_Gemini_Disclaimer";
  /**
   * Declared with final static, like the previous declaration, which has the same meaning as
   * static final.
   */
  public final static String ADDITIONAL_CONTEXT_FILE = "Additional_context_file";

  // Validation related.
  public static final String VALIDATION_ERRORS = "Validation_Errors";
  /**
   * The validation keys start with several different prefixes: Validation_Errors, Fixing_, Fixes_
   * and Error_.
   */
  public static final String FIXING_IN_PROGRESS = "Fixing_In_Progress";
  public static final String FIXES_APPLIED = "Fixes_Applied";
  public static final String ERROR_APPLYING_FIXES = "Error_Applying_Fixes";
  /**
   * The field name has no VALIDATION part, but the value starts with Validation_, like
   * MAX_FAILED_FIXES_ABORTED's value below.
   */
  public static final String FIXES_ABORTED = "Validation_fixes_aborted";
  /**
   * This value is FIXES_ABORTED's value with max_failed_ inserted after Validation_, so the two
   * keys share a prefix and an ending.
   */
  public static final String MAX_FAILED_FIXES_ABORTED = "Validation_max_failed_fixes_aborted";
}
