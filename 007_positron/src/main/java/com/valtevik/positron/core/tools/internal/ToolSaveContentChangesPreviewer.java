package com.valtevik.positron.core.tools.internal;

import java.net.URL;

/**
 * Tool save content changes preview for each specific tool.
 *
 */
public interface ToolSaveContentChangesPreviewer {

	/**
	 * Save changes for each content and preserve the document status.
	 * 
	 * @return <code>True</code> if the content changes where from the same editor
	 *         and where committed. <code>False</code> if the content changes where
	 *         not committed.
	 */
	boolean previewAndSaveChanges();
	
	/**
	 * Add content from an editor for preview.
	 * 
	 * @param url URL from where the data was extracted.
	 * @param content Content.
	 */
	void addForPreview(URL url, String content);

	/**
	 * @param url URL from where data has been extracted.
	 * 
	 * @return The changes to apply from the specified document URL.
	 */
	String getChangesToPreviewForDocument(URL url);

	/**
	 * Add a ditamap edit.
	 * 
	 * @param ditamapEdit Edit to store.
	 */
	void addDitamapEdit(Runnable ditamapEdit);
	
	/**
	 * Clear changes for previewer.
	 */
	void clear();
	
	/**
	 * @return <code>True</code> if this editor have content changes to be previewed. 
	 */
	boolean areChangesToPreview();
	
	/**
	 * Add listener for preview changes.
	 * 
	 * @param previewChangesListener The listener.
	 */
	void addListener(ToolsPreviewChangesListener previewChangesListener);
}
