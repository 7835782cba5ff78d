package com.valtevik.positron.plugin;

/**
 * Tags used in internationalization (i18n).
 * 
 */
public final class Tags {
    /**
     * Tools menu group. {@value}.
     */
    public static final String TOOLS = "Tools";

    /**
     * AI may provide innacurate info. Please ... {@value}.
     */
    public static final String AI_MAY_PROVIDE_INNACURATE_INFO = "AI_may_provide_innacurate_info";

    /**
     * AI. {@value}.
     */
    public static final String AI = "AI";
    /**
     * AI Assistant. {@value}.
     */
    public static final String AI_ASSISTANT = "AI_Assistant";
    /**
     * AI Activity. {@value}.
     */
    public static final String AI_ACTIVITY = "AI_Activity";
    /**
     * Canceled.
     */
    public static final String CANCELED = "Canceled";

    /**
     * Open AI API Key description.
     */
    public static final String API_KEY_DESCRIPTION = "Api_key_description";

    /**
     * API Key
     */
    public static final String API_KEY = "Api_key";

    /**
     * Paste.
     */
    public static final String PASTE = "Paste";

    /**
     * Refresh i18n tag name.
     */
    public static final String REFRESH = "Refresh";
    /**
     * Cancel.
     */
    public static final String CANCEL = "Cancel";

    /**
     * Model.
     */
    public static final String MODEL = "Model";

    /**
     * Settings.
     */
    public static final String SETTINGS = "Settings";

    /**
     * OpenAI experimental.
     */
    public static final String EXPERIMENTAL_OPEN_AI = "Experimental_open_ai";
    
    /**
     * For more informations see.
     */
    public static final String FOR_MORE_INFORMATIONS_SEE = "For_more_informations_see";
    /**
     * Estimated number of tokens.
     */
    public static final String ESTIMATED_NUMBER_OF_TOKENS = "Estimated_number_of_tokens";
    
    /**
     * Copy.
     */
    public static final String COPY = "Copy";
    
    /**
     * Models panel info message.
     */
    public static final String MODELS_PANEL_INFO_MESSAGE = "Models_panel_info_message";
    
    /**
     * Configure Open AI
     */
    public static final String CONFIGURE_OPEN_AI = "Configure_OpenAI";
    
    /**
     * Before using the OpenAI functionalities you have to connect to a server. Use the "Connect" action from the top
     */
    public static final String BEFORE_USING_CONNECT_TO_SERVER = "Before_using_connect_to_server";
    
    /**
     * Couldn't safely insert the content in the selected location. No changes will be made.
     */
    public static final String COULDNT_INSERT_INVALID_CONTENT = "Couldnt_insert_invalid_content";
    
    /**
     * Connect.
     */
    public static final String CONNECT = "Connect";
    
    /**
     * Disconnect.
     */
    public static final String DISCONNECT = "Disconnect";
    
    /**
     * Connection failed.
     */
    public static final String CONNECTION_FAILED = "Connection_failed";
    
    /**
     * Connection cancelled: The server did not respond Please try again later.
     */
    public static final String CONNECTION_CANCELLED = "Connection_cancelled";

    /**
     * Connecting to
     */
    public static final String CONNECTING_TO = "Connecting_to";
    
    /**
     * Connected to
     */
    public static final String CONNECTED_TO = "Connected_to";
    
    /**
     * Disconnecting from
     */
    public static final String DISCONNECTING_FROM = "Disconnecting_from";
    
    /**
     * Disconnected from
     */
    public static final String DISCONNECTED_FROM = "Disconnected_from";
    
    /**
     * Disconnection failed
     */
    public static final String DISCONNECTION_FAILED = "Disconnection_failed";
    
    /**
     * Exception: connection data not valid. Please try again later.
     */
    public static final String EXCEPTION_CONNECTION_DATA_NOT_VALID = "exception_connection_data_not_valid";
    
    /**
     * Exception: cannot obtain login data from server. Please try again later.
     */
    public static final String EXCEPTION_CANNOT_OBTAIN_LOGIN_DATA_FROM_SERVER = "exception_cannot_obtain_login_data_from_server";

    /**
     * Waiting for authorization. Open &lt;link&gt;authorisation link&lt;/link&gt; to give permission to this application and then click Connect.
     */
    public static final String WAITING_FOR_AUTHORIZATION_MESSAGE = "waiting_for_authorization_message";
    
    /**
     * The service cannot be reached. Please try again later.
     */
    public static final String SERVICE_CANNOT_BE_REACHED = "service_cannot_be_reached";
    
    /**
     * Cannot connect to AI service. Please update manually.
     */
    public static final String CANNOT_CONNECT_TO_AI_SERVICE_PLEASE_UPDATE = "cannot_connect_to_ai_service";
    
    /**
     * Time expired before the authorization request was approved.
     */
    public static final String CONNECTION_TIME_EXPIRED = "connection_time_expired";
    
    /**
     * Access denied.
     */
    public static final String ACCESS_DENIED = "access_denied";
    
    /**
     * Accept terms and conditions information.
     */
    public static final String ACCEPT_TERMS_AND_CONDITIONS = "accept_terms_conditions_info";
    
    /**
     * Accept.
     */
    public static final String ACCEPT = "Accept";

    /**
     * Constructor is private.
     */
    private Tags() {
    }

}
