package com.valtevik.positron.utilities.exceptions;

/**
 * AI Request Message is invalid
 * 
 *
 */
public class InvalidMessageException extends Exception {
	/**
	 * The message is the only state carried; no cause is chained.
	 */
	public InvalidMessageException(String message) {
		super(message);
	}
}
