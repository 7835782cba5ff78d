package com.valtevik.positron.core.interactions;

import java.net.URL;

/**
 * Returns URL. DocumentDetailsProvider's same-named method returns String, so one class cannot
 * implement both interfaces.
 */
public interface EditorLocationProvider {
	/**
	 * Gets the file URL of the current doc.
	 * @return the document URL.
	 */
	public URL getEditorLocation();
}
