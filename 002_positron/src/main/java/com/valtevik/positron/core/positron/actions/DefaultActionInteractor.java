package com.valtevik.positron.core.positron.actions;

import com.valtevik.positron.plugin.ContentInserter;
import com.valtevik.positron.plugin.ContentInserterForAuthorPage;
import com.valtevik.positron.plugin.ContextInfo;

import ro.sync.exml.workspace.api.PluginResourceBundle;

/**
 * Default interactor with the editor. Used by chat.
 */
public class DefaultActionInteractor implements ActionInteractor {
	/**
	 * Internationalization keys.
	 */
	private PluginResourceBundle resourceBundle;

	/**
	 * Insert the completion at the current cursor position.
	 */
	protected ContentInserter completionInserter;
	
	/**
	 * Constructor.
	 * 
	 * @param resourceBundle Internationalization support.
	 */
	public DefaultActionInteractor(PluginResourceBundle resourceBundle) {
		this.resourceBundle = resourceBundle;
	}
	
	
	@Override
	public String getActionChangeType() {
		// With no bundle this falls back to the untranslated key. The other messages require a
		// bundle.
		return resourceBundle != null ? resourceBundle.getMessage("Insert") : "Insert";
	}
	
	@Override
	public boolean canModifyDocument() {
		// A document counts as opened whenever an inserter is set.
		return isDocumentOpened();
	}
	
	@Override
	public boolean canPreviewDocumentModifications() {
		// Because of the short-circuit, allowsPreview is only called on a non-null inserter.
		return canModifyDocument() && completionInserter.allowsPreview();
	}
	
	@Override
	public void previewDocumentModifications(String response) {
		// Call this only after canPreviewDocumentModifications returns true. The cast also
		// requires the inserter to be a ContentInserterForAuthorPage.
		int[] offsets = computeStartEndOffsets();
		((ContentInserterForAuthorPage) completionInserter).previewInsert(offsets[0], offsets[1], response, null, true, true);
	}
	
	@Override
	public void modifyDocument(String response) {
		// A non-empty selection is replaced. Otherwise the response goes in at the caret.
		int[] offsets = computeStartEndOffsets();
		completionInserter.insert(offsets[0], offsets[1], response, null, true, true);
	}

	
	/**
	 * @return An array of integers with [startOffset, endOffset]
	 */
	private int[] computeStartEndOffsets() {
		// With no usable selection the range starts at the caret. For example, caret 10 gives [10,
		// 11]. A non-empty context uses its own start and end offsets.
		ContextInfo ctxt = completionInserter.getCurrentContextInfo(true, false);
		int so = completionInserter.getCaretOffset();
		int eo = so + 1;
		if (ctxt != null && !ctxt.isEmpty()) {
			so = ctxt.getStartOffset();
			eo = ctxt.getEndOffset();
		}
		
		return new int[] {so, eo};
	}

	/**
	 *  Inserts the completion in editor. For this, it uses the caret
	 *  offset and the prefix computed by the argument.
	 * 
	 * @param completionInserter Completion inserter.
	 */
	public void setCompletionImplementation(ContentInserter completionInserter) {
		this.completionInserter = completionInserter;
	}
	
	@Override
	public String getActionChangeDescription() {
		return resourceBundle.getMessage("Insert_response_at_caret_position");
	}
	
	@Override
	public String getPreviewChangeDescription() {
		return resourceBundle.getMessage("Preview_insert_response_at_caret_position");
	}
	
	/**
	 * @return The content of the current selection or <code>null</code> if there is no selection
	 */
	public String getSelectedContent() {
		String selContent = null;
		if (completionInserter != null) {
			ContextInfo ci = completionInserter.getCurrentContextInfo(true, false);
			// This returns null both with no editor and with an empty selection.
			selContent = ci != null && !ci.isEmpty() ? ci.getUsableContent() : null;
		}
		return selContent;
	}
	
	/**
	 * @return <code>true</code> if there is a document opened
	 */
	public boolean isDocumentOpened() {
		return completionInserter != null;
	}
	
	/**
	 * @return The full document content.
	 */
	public String getEntireDocumentContent() {
		// Check isDocumentOpened first, because the inserter is dereferenced without a null check.
		return completionInserter.getEntireDocumentContent();
	}
}
