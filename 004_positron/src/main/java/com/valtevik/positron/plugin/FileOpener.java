package com.valtevik.positron.plugin;

import java.net.URL;

/**
 * Abstraction for opening files.
 */
public interface FileOpener {

	/**
	 * Open a file.
	 * 
	 * @param urlToOpen URL to open.
	 */
	void open(URL urlToOpen);
}
