package com.valtevik.positron.core.util;

import java.net.URL;

/**
 * Callers check accept before cleanSensitiveInfo; the URL sent to the AI service is the result of
 * cleanSensitiveInfo, not the one given to accept.
 */
public interface AttachmentsFilter {

	/**
	 * Test if the given resource can be attached to the prompt sent to the AI
	 * service.
	 * 
	 * @param resourceURL The resource's URL.
	 * 
	 * @return <code>true</code> if and only if the supplied resource is accepted.
	 */
	boolean accept(URL resourceURL);

	/**
	 * Replaces any sensitive information from the given URL, such as the secret
	 * hash that clients sometimes add to authenticate themselves with the remote
	 * server.
	 * 
	 * @param resourceURL An URL representing a resource.
	 * 
	 * @return An URL from which the sensitive data that should not be shared with
	 * the conversational assistant was removed. The default implementation returns
	 * the given URL as is.
	 */
	default URL cleanSensitiveInfo(URL resourceURL) {
		// Returning the argument unchanged means that anything in the URL, such as a query hash,
		// goes into the prompt.
		return resourceURL;
	}
}
