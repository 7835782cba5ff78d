package com.valtevik.positron.plugin;

import javax.swing.text.BadLocationException;

/**
 * Extracts text that precedes a caret or a selection, for use as a prompt prefix. Offsets are
 * document offsets, and invalid ones raise BadLocationException.
 */
public interface PrefixExtractor {


	/**
  * Compute the prompt text from caret offset.
  * 
  * @param currentCaretOffset Current caret offset.
  * @return Prompt text.
  * @throws BadLocationException
  */
	public String computePromptTextFromCaret(int currentCaretOffset) throws BadLocationException;
	
	/**
	 * Compute prefix for the selection represented by the start and end offset. It
	 * searches for previous content around the caret offset. Whereas the prompt
	 * prefix is computed using the caret offset, the suffix is computed using a
	 * separate method, because it is not exactly by the end of the selected text.
	 * In certain cases, for example when the content is selected in the WYSIWYG
	 * editor, the end offset of the selected text includes a "\n" character even
	 * though it is not present in the original content. The reason for it is an
	 * implementation detail - we always insert blocks containing a new line
	 * character above each parent block element of the selection. If we would
	 * compute the suffix at the end offset of the prompt, it will always contains
	 * the "\n" character.
	 * 
	 * @param startOffset
	 * @param endOffset
	 * @return Prefix.
	 * @throws BadLocationException
	 */
	public String computePrefix(int startOffset, int endOffset) throws BadLocationException;
	/**
	 * Computes the prompt prefix from the caret offset.
	 * 
	 * @param caretOffset
	 * @return Prefix.
	 * @throws BadLocationException
	 */
	public String computePrefix(int caretOffset) throws BadLocationException;
}
