package com.valtevik.positron.plugin;

/**
 * Abstraction for messages presentation components.
 */
public interface MessagePresenter {
	
	/**
	 * Separator text associated with the includeActionSeparator flag of updateMessageStatus.
	 */
	public static final String ACTION_SEPARATOR = ". . . . . . . . . . . . . . . . . . . . . . . ";

	/**
	 * Speed at which a report is updated.
	 */
	enum UpdateReportSpeed {
		/**
		 * Ordered from slowest to immediate.
		 */
		SLOW, MODERATE, FAST, INSTANT
	}
	
	/**
	 * Show message status text.
	 * 
	 * @param messageText Message to show.
	 */
	void updateMessageStatus(String messageText);
	
	/**
	 * Show message status text.
	 * 
	 * @param messageText			Message to show.
	 * @param includeActionSeparator	Separator
	 */
	void updateMessageStatus(String messageText, boolean includeActionSeparator);

	/**
	 * Set a new text report message. 
	 * This method should be called when the next text report is different from the previous one.
	 * 
	 * @param report New text report message.
	 * @param updateReportSpeed When the report is updated.
	 */
	void updateReport(String report, UpdateReportSpeed updateReportSpeed);
}
