package com.valtevik.positron.core.interactions;

import java.net.URL;
import java.util.Optional;

/**
 * Provides methods that interogate the document iniformation.
 */
public interface DocumentDetailsProvider {

	/**
	 * Computes the name of the document type that it's currently edited based on namespace or other specific features. 
	 * 
	 * @return the name of the document type assigned to the currently edited document.
	 */
	Optional<String> getDocumentTypeName();

	/**
	 * Computes the content type assigned to the currently edited documentType. 
	 * 
	 * @return the content type for the edited document.
	 */
	Optional<String> getContentType();

	/**
	 * Gets the file URL of the current document.
	 * 
	 * @return the file URL of the current document.
	 */
	String getEditorLocation();

	/**
	 * Gets the project URL that contains the current document.
	 * 
	 * @return the project URL.
	 */
	URL getProjectRootURL();
	
	/**
	 * Get offset in document where the root node starts, or -1 if this is not depictable.
	 * 
	 * @return start offset of root or -1
	 */
	int getRootStart();
	
	/**
	 * Get offset in document where the root node ends, or -1 if this is not depictable.
	 * 
	 * @return end offset of root or -1
	 */
	int getRootEnd();

}
