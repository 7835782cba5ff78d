package com.valtevik.positron.plugin;

/**
 * Immutable snapshot of the context text and the offsets it was taken from.
 */
public class ContextInfo {

	/**
	 * Text that is usable in context determination.
	 * For the textPage is the string that is received from the textPage
	 * For the authorPage is the string that you get by extracting the text from the interval 
	 *     [this.startOffeset .. this.endOffset] and puting a new line between blocks in CSS sense.. 
	 */
	private final String usableContent;
	/**
	 * If author usable context is the first offset from where the context is extracted
	 * If text usable context is the start of the selection
	 */
	private final int startOffeset;
	/**
	 * If author usable content is the last offset from where the context is extracted
	 * If text usable text is the end of the selection
	 */
	private final int endOffset;
	
	public ContextInfo(String usableContent, int startOffeset, int endOffset) {
		super();
		this.usableContent = usableContent;
		this.startOffeset = startOffeset;
		this.endOffset = endOffset;
	}
	
	public String getUsableContent() {
		return usableContent;
	}
	
	public int getStartOffeset() {
		return startOffeset;
	}
	
	public int getEndOffset() {
		return endOffset;
	}

	@Override
	public String toString() {
		return String.format("ContextInfo [usableContent=%s, startOffeset=%s, endOffset=%s]", usableContent, startOffeset, endOffset);
	}

	/**
	 * Check if this ContextInfo should be considered as empty. 
	 * It is empty if it has a null or whitespace-only usable content
	 * @return true if this ContextInfo contains a null or whitespace-only usable content.
	 */
	public boolean isEmpty() {
		// Content that is only whitespace, such as "  \n", counts as empty, just like null.
		return usableContent == null || usableContent.trim().isEmpty();
	}
}
