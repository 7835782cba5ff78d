package com.valtevik.positron.plugin;

import com.valtevik.positron.plugin.util.AuthorTextUtil;

import javax.swing.text.BadLocationException;

import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.node.AuthorNode;

/**
 * Base utility phrase extractor for the author page
 * -- contains initialisation of AuthorTextUtil and some delegations to it.
 * 
 */
public abstract class PrefixExtractorForAuthorPage implements PrefixExtractor{

	/**
	 * Not supported for the author page.
	 * 
	 * @return Always <code>null</code>.
	 * 
	 * @see com.valtevik.positron.plugin.PrefixExtractor#computePromptTextFromCaret(int)
	 */
	@Override
	public String computePromptTextFromCaret(int currentCaretOffset) throws BadLocationException {
		// Callers must handle null here. This class never computes prompt text from the caret.
		return null;
	}
	
	/**
	 * Prefix extractor utility for the author page
	 */
	private AuthorTextUtil aText;
	
	/**
	 * Constructor - initialised the AuthorTextUtil
	 * 
	 * @param controller
	 * @param stylesheet
	 */
	protected PrefixExtractorForAuthorPage(AuthorDocumentController controller, AuthorStylesheet stylesheet) {
		// The overridable factory runs during superclass construction. An override must not rely
		// on subclass fields, because they are not yet initialized at this point.
		this.aText = createAuthorTextUtil(controller, stylesheet);
	}
	
	/**
	 * Creates an instance of AuthorTextUtil. Subclasses may override it.
	 * 
	 * @param controller
	 * @param stylesheet
	 * @return author text util(default implementation) 
	 */
	protected AuthorTextUtil createAuthorTextUtil(AuthorDocumentController controller, AuthorStylesheet stylesheet) {
		// The default utility uses the given controller and stylesheet unchanged.
		return new AuthorTextUtil(controller, stylesheet);
	}
	
	/**
	 * delegates to AuthorTextUtil method
	 * 
	 * @param endOffset
	 * @param blockNode to determine the start offset
	 * @return String with new lines added after blocks
	 */
	protected String getTextWithNewlinesBetweenBlocks(int endOffset, AuthorNode blockNode) {
		// The arguments are swapped into start and end order. For a block starting at 40 and
		// endOffset 55, text from 40 to 55 is extracted.
		return getTextWithNewlinesBetweenBlocks(blockNode.getStartOffset(), endOffset);
	}
	
	/**
	 * delegates to AuthorTextUtil method
	 * 
	 * @param startOffset
	 * @param endOffset
	 * @return String with new line characters added after blocks
	 */
	protected String getTextWithNewlinesBetweenBlocks(int startOffset, int endOffset) {
		// Every text extraction in this hierarchy goes through this utility, including one
		// supplied by an overridden factory.
		return aText.getTextWithNewlinesBetweenBlocks(startOffset, endOffset);
	}
	
	/**
	 * delegates to AuthorTextUtil method
	 * 
	 * @param offset
	 * @return AuthorNode
	 * @throws BadLocationException
	 */
	protected AuthorNode determineNearestBlockIfPossible(int offset) throws BadLocationException {
		return aText.determineNearestBlockIfPossible(offset);
	}
}
