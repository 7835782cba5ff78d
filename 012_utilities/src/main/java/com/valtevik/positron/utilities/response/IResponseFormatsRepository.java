package com.valtevik.positron.utilities.response;

/**
 * Resolves a response format from the name passed in as a string.
 */
public interface IResponseFormatsRepository {
	
	/**
	 * Searches for a {@link ResponseFormat} based on the given name.
	 *
	 * @param responseFormatName the name of the response format to search for
	 * @return the matching {@link ResponseFormat}
	 */
	public ResponseFormat searchForResponseFormat(String responseFormatName);
}
