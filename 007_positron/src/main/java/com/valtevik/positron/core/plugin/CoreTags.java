package com.valtevik.positron.core.plugin;

/**
 * Base tags for translation.
 *
 */
public class CoreTags {
	/**
	 * Hidden contructor.
	 */
	protected CoreTags() {
		// Hidden contructor.
	}
	
	/**
	 * The something went wrong label
	 */
	public static final String SOMETHING_WENT_WRONG  = "Something_went_wrong";
	

	/**
	 * Please try again
	 */
	public static final String PLEASE_TRY_AGAIN = "Please_try_again";
	
	/**
	 * AI Assistant
	 */
	public static final String AI_ASSISTANT = "AI_Assistant";
	
	/**
	 * Exception connection data not valid
	 */
	public static final String EXCEPTION_CONNECTION_DATA_NOT_VALID = "exception_connection_data_not_valid";
	
	/**
	 * Exception cannot obtain login data from server
	 */
	public static final String EXCEPTION_CANNOT_OBTAIN_LOGIN_DATA_FROM_SERVER = "exception_cannot_obtain_login_data_from_server";
	
	/**
	 * Service cannot be reached
	 */
	public static final String SERVICE_CANNOT_BE_REACHED = "service_cannot_be_reached";
	
	/**
	 * Cannot connect to AI service please update
	 */
	public static final String CANNOT_CONNECT_TO_AI_SERVICE_PLEASE_UPDATE = "cannot_connect_to_ai_service";
	
	/**
	 * Connecting information about the connection time has expired. Please try again.
	 */
	public static final String CONNECTION_TIME_EXPIRED = "connection_time_expired";
	
	/**
	 * access denied
	 */
	public static final String ACCESS_DENIED = "access_denied";
	
	/**
	 * Positron is not connected. Click here to connect.
	 */
	public static final String NOT_CONNECTED_MESSAGE = "not_connected_message";
	
	/**
	 * Autentification details connot be obtained
	 */
	public static final String AUTHENTICATION_DETAILS_CANNOT_BE_OBTAINED = "authentication_details_cannot_be_obtained";
	
	/**
	 * Invalid ai positron service address
	 */
	public static final String INVALID_AI_POSITRON_SERVICE_ADDRESS = "Invalid_ai_positron_service_address";
	
	/**
	 * Email not verified. Check view.
	 */
	public static final String EMAIL_NOT_VERIFIED_CHECK_VIEW = "Email_not_verified_Check_view";
	
	/**
	 * Access to platform denied
	 */
	public static final String ACCESS_TO_PLATFORM_DENIED = "Access_to_platform_denied";
	
	/**
	 * Resulted content inappropriate
	 */
	public static final String RESULTED_CONTENT_INAPPROPIATE = "Resulted_content_inappropriate";
	
	/**
	 * Cannot obtain AI response
	 */
	public static final String CANNOT_OBTAIN_AI_RESPONSE = "Cannot_obtain_ai_response";
	
	/**
	 * The incomplete response message
	 */
	public static final String INCOMPLETE_RESPONSE = "Incomplete_response";
	
	/**
	 * Replace
	 */
	public static final String REPLACE = "Replace";
	
	/**
	 * Preview changes tooltip
	 */
	public static final String PREVIEW_CHANGES_TOOLTIP = "Preview_changes_tooltip";
	
	/**
	 * Perform action tooltip
	 */
	public static final String PERFORM_ACTION_TOOLTIP = "Perform_action_tooltip";
	
	/**
	 * Insert cursor tooltip - Insert response at caret position
	 */
	public static final String INSERT_RESPONSE_CARET = "Insert_response_at_caret_position";
	
	/**
	 * Preview Insert cursor tooltip - Preview insert response at caret position
	 */
	public static final String PREVIEW_INSERT_RESPONSE_CARET = "Preview_insert_response_at_caret_position";
	
	/**
	 * Replace action tooltip - Replace current selection
	 */
	public static final String REPLACE_ACTION_TOOLTIP = "Replace_action_tooltip";
	
	/**
	 * Replace preview tooltip - Preview replace current selection
	 */
	public static final String PREVIEW_REPLACE_TOOLTIP = "Preview_replace_tooltip";
	
	/**
	 * Create document.
	 */
	public static final String CREATE_DOCUMENT = "Create_document";
	
	/**
	 * Create document tooltip - Create a new AI generated document from this response.
	 */
	public static final String CREATE_DOCUMENT_DESCRIPTION = "Create_document_description";
	
	/**
	 * Unspecified
	 */
	public static final String UNSPECIFIED = "Unspecified";
	
	/**
	 * Manage subscription
	 */
	public static final String MANAGE_SUBSCRIPTION = "Manage_subscription";
	
	/**
	 * Close 
	 */
	public static final String CLOSE = "Close";
	
	
	/**
	 * Sandbox access denied info tooltip
	 */
	public static final String SANDBOX_ACCESS_DENIED_INFO = "Sandbox_access_denied_info";
}
