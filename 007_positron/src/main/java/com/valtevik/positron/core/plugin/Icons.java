package com.valtevik.positron.core.plugin;

/**
 * Manages the plugin icons.
 */
public class Icons {
	/**
	 * Private constructor to prevent instantiation.
	 */
	private Icons() {
		// Nothing
	}
	
	/**
	 * The attach icon
	 */
	public static final String ATTACH = "/images/Attachment16.png";
	
	/**
	 * The send icon
	 */
	public static final String SEND = "/images/Send16.png";
	
	/**
	 * The disk save icon
	 */
	public static final String SAVE = "/images/Save16.png";
	
	/**
	 * Menu checkbox icon
	 */
	public static final String MENU_CHECK = "/images/menu_checkbox_vsnet.png";
	
	/**
	 * The chat history
	 */
	public static final String CHAT_HISTORY = "/images/ChatHistory16.png";
	
	/**
	 * The small information icon
	 */
	public static final String SMALL_INFORMATION = "/images/Info12.png";
	
	/**
	 * The information icon
	 */
	public static final String INFORMATION = "/images/Information16.gif";
	
	/**
	 * The small help icon
	 */
	public static final String HELP_SMALL = "/images/Help12.png";
	
	/**
	 * The file chooser icon
	 */
	public static final String FILE_CHOOSER_ICON = "/images/Open16.png";
	
	/**
	 * The dockable assistant view icon
	 */
	public static final String DOCKABLE_IMAGE_ASSISTANT_VIEW = "/images/DockableFramePositron16.png";
	
	/**
	 * The editor variables drop down icon
	 */
	public static final String EDITOR_VARIABLES_DROP_DOWN = "/images/InsertEditorVariables16.png";
	
	/**
	 * The favorites drop down icon
	 */
	public static final String FAVORITES_DROP_DOWN = "/images/XPathAdd2Favorites16.png";
	
	/**
	 * The remove favorites icon
	 */
	public static final String REMOVE_FAVORITES = "/images/RemoveSelected16.png";
	
	/**
	 * The remove all icon
	 */
	public static final String REMOVE_ALL = "/images/RemoveAll16.png";
	
	/**
	 * The loading spinner Icon
	 */
	public static final String LOADING_SPINNER = "/images/loading48.gif";
	
	/**
	 * The user disconnected icon
	 */
	public static final String USER_DISCONNECTED = "/images/UserPositronOff16.png";
	
	/**
	 * The user connected icon
	 */
	public static final String USER_CONNECTED = "/images/UserPositronOn16.png";
	
	/**
	 * The spinner icon
	 */
	public static final String SPINNER = "/images/Spinner.gif";
	
	/**
	 * The quick fix wand icon
	 */
	public static final String QUICK_FIX_WAND = "/images/GenerateAttributeValue16.png";
	
	/**
	 * The animated dots icon
	 */
	public static final String ANIMATED_DOTS = "/images/AnimatedDots1-2-3.gif";
	
	/**
	 * The response author visual toggle
	 */
	public static final String RESPONSE_AUTHOR_VISUAL_TOGGLE = "/images/AuthorVisualToggle16.png";
	
	/**
	 * The connect icon
	 */
	public static final String CONNECT = "/images/Connect24.png";
	
	/**
	 * The license key icon
	 */
	public static final String LICENSE_KEY = "/images/Key24.png";
	
	/**
	 * The new chat icon
	 */
	public static final String NEW_CHAT = "/images/NewChat16.png";
	
	/**
	 * The settings icon
	 */
	public static final String SETTINGS = "/images/Settings16.png";
	
	/**
	 * The toolbar settings icon
	 */
	public static final String TOOLBAR_SETTINGS = "/images/SettingsToolbar16.png";
	
	/**
	 * Hide secret content icon
	 */
	public static final String HIDE_SECRET_CONTENT = "/images/HideSecretContent16.png";
	
	/**
	 * Show secret content icon
	 */
	public static final String SHOW_SECRET_CONTENT = "/images/ShowSecretContent16.png";
	
	/**
	 * Extra info (tooltip) icon
	 */
	public static final String EXTRA_INFO_ICON = "/images/InlineHelp16.png";
	
	/**
	 * Function info icon 
	 */
	public final static String FUNCTION_INFO_ICON = "/images/AiFunctionCall16.png";
	
	/**
	 * Edit chat icon
	 */
	public static final String EDIT_CHAT = "/images/EditChat16.png";
	
	/**
	 * Show menu icon
	 */
	public static final String SHOW_MENU = "/images/More16.png";
	
	/**
	 * Left arrow icon
	 */
	public static final String LEFT_ARROW = "/images/LeftArrow16.png";
	
	/**
	 * Right arrow icon
	 */
	public static final String RIGHT_ARROW = "/images/RightArrow16.png";
	
	/**
	 * Copy icon
	 */
	public static final String COPY = "/images/Copy16.png";
	
	/**
	 * Regenerate icon
	 */
	public static final String REGENERATE = "/images/RegenerateResponse16.png";
	
	/**
	 * Refresh icon
	 */
	public static final String REFRESH = "/images/Refresh16.png";
	
	/**
	 * Record changes icon
	 */
	public static final String RECORD_CHANGES = "/images/StartRecording16.png";
	
	/**
	 * Stop recording changes icon
	 */
	public static final String STOP_RECORDING_CHANGES = "/images/StopRecording16.png";
	
	/**
	 * Microphone start icon
	 */
	public static final String MICROPHONE_START = "/images/MicrophoneStartButton16.png";
	
	/**
	 * Microphone stop icon
	 */
	public static final String MICROPHONE_STOP = "/images/MicrophoneStopButton16.png";
	
	/**
	 * Information icon 32
	 */
	public static final String INFO_ICON = "/images/Info32.png";
	
	/**
	 * Small question icon
	 */
	public static final String SMALL_QUESTION_ICON = "/images/Help18.png";
	
	/**
	 * Question icon 32
	 */
	public static final String QUESTION_ICON = "/images/Help32.png";
	
	/**
	 * Small warning icon
	 */
	public static final String SMALL_WARNING_ICON = "/images/Warning16.png";
	
	/**
	 * Warning icon 32
	 */
	public static final String WARNING_ICON = "/images/Warning32.png";
	
	/**
	 * Error icon 32
	 */
	public static final String ERROR_ICON = "/images/Error32.png";
	
	/**
	 * Preview icon
	 */
	public static final String PREVIEW_ICON = "/images/OnlinePreview16.png";
	
	/**
	 * Replace icon
	 */
	public static final String REPLACE_ICON = "/images/ReplaceQuickFix16.png";
	
	/**
	 * Insert cursor icon 
	 */
	public static final String INSERT_ICON = "/images/InsertAIResponse16.png";
	
	/**
	 * Create document icon
	 */
	public static final String CREATE_DOCUMENT_ICON = "/images/CreateDocument16.png";
	
	/**
	 * Retry icon
	 */
	public static final String RETRY_ICON = "/images/Refresh16.png";
	
	/**
	 * Search text field icon 
	 */
	public static final String SEARCH_TEXT_FIELD = "/images/SearchTextField16.png";
	
	/**
	 * Add to AI ignore icon 
	 */
	public static final String ADD_TO_AI_IGNORE_ICON = "/images/AddToAiIgnore16.png";
	
	/**
	 * Manage reviews icon 
	 */
	public static final String MANAGE_REVIEWS_ICON = "/images/ManageReviews16.png";
	/**
	 * Expand icon
	 */
	public static final String EXPANDED = "/images/Expanded16.png";
	/**
	 * Collapsed icon
	 */
	public static final String COLLAPSED = "/images/Collapsed16.png";
}
