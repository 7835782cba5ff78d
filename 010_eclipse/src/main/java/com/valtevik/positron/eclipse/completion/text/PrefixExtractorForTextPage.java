package com.valtevik.positron.eclipse.completion.text;

import com.valtevik.positron.core.interactions.ContextInfo;
import com.valtevik.positron.core.interactions.DocumentContentInteractor;
import com.valtevik.positron.core.interactions.textpage.NodeOffset;
import com.valtevik.positron.core.interactions.textpage.TextXPathEffector;
import com.valtevik.positron.core.tools.ContextInfoSession;
import com.valtevik.positron.core.util.TextUtils;
import com.valtevik.positron.utilities.json.InputContext;
import com.valtevik.tokenmarker.xml.XMLLexerTokenMarker;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.util.List;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.swt.widgets.Display;

import ro.sync.basic.io.IOUtil;
import ro.sync.exml.workspace.api.editor.page.text.WSTextEditorPage;
import ro.sync.exml.workspace.api.editor.page.text.xml.XPathException;
import ro.sync.syntaxhighlight.marker.Token;

/**
 * Document content provider.
 * 
 *
 */
@Slf4j
public class PrefixExtractorForTextPage implements DocumentContentInteractor {

	/**
	 * The document to read from.
	 */
	protected Document document;

	/**
	 * The reader for the entire document text.
	 */
	private Reader contentReader;

	/**
	 * The editor location.
	 */
	private URL editorLocation;

	/**
	 * XPath Effector.
	 */
	private TextXPathEffector xPathEffector;

	/**
	 * Text editor page.
	 */
	private WSTextEditorPage textEditorPage;

	/**
	 * Constructor.
	 * 
	 * @param textEditorPage The text page to read from.
	 * @param xPathEffector  XPath Effector.
	 */
	public PrefixExtractorForTextPage(WSTextEditorPage textEditorPage, TextXPathEffector xPathEffector) {
		this.textEditorPage = textEditorPage;
		this.document = textEditorPage.getDocument();
		this.contentReader = textEditorPage.getParentEditor().createContentReader();
		this.editorLocation = textEditorPage.getParentEditor().getEditorLocation();
		this.xPathEffector = xPathEffector;
	}

	/**
	 * The text from at most maxNumberOfChars before the offset, with its first line dropped unless
	 * the window starts at the document start, and non-text tokens collapsed to single spaces.
	 */
	@Override
	public String computeUserInputFromDocument(int offset, int maxNumberOfChars) throws BadLocationException {
		String text = getTextBeforeCaret(offset, maxNumberOfChars);
		return getOnlyTextTokens(text);
	}
	
	/**
	 * Get the text before the caret, limited to the given number of chars and
	 * starting after the first newline found in it unless it starts at the document start.
	 * 
	 * @param offset           Caret position.
	 * @param maxNumberOfChars Maximum number of characters to look back.
	 * 
	 * @return the text before the caret position.
	 * 
	 * @throws BadLocationException
	 */
	private String getTextBeforeCaret(int offset, int maxNumberOfChars) throws BadLocationException {
		// The window is clamped at the document start, e.g. offset 50 with max 100 reads 50 chars
		// from 0. The first line is kept then, and if there is no newline the whole text is kept.
		int startOffset = offset - maxNumberOfChars;
		if (startOffset < 0) {
			startOffset = 0;
		}
		String text = document.getText(startOffset, offset - startOffset);
		log.debug("Raw text {}", text);
		// Skip the first line, it may be incomplete.
		int newlineIndex = text.indexOf('\n');
		if (startOffset > 0 && newlineIndex != -1) {
			text = text.substring(newlineIndex + 1);
		}
		log.debug("After first newline {}", text);
		return text;
	}

	/**
	 * Keeps only the text tokens from the provided text, replacing each run of
	 * other tokens with a single space.
	 * 
	 * @param text The text to be filtered.
	 * 
	 * @return The text content corresponding to the text tokens.
	 */
	private String getOnlyTextTokens(String text) {
		StringBuilder sb = new StringBuilder();
		XMLLexerTokenMarker tm = new XMLLexerTokenMarker();
		// One line is registered, and the whole text is marked as that single line 0.
		tm.insertLines(0, 1);
		Token token = tm.markTokens(text, 0);
		boolean afterSpace = false;

		// 127 marks the end token, 0 a plain text token.
		while (token != null && token.id != 127) {
			if (token.id == 0) {
				sb.append(text.substring(token.offsetInLine, token.offsetInLine + token.length));
				// afterSpace records whether the output ends in whitespace. This way a run of
				// non-text tokens, or one following whitespace, adds at most one space, e.g. text,
				// a tag, then text join with one space.
				afterSpace = Character.isWhitespace(sb.charAt(sb.length() - 1));
			} else {
				if (!afterSpace) {
					sb.append(' ');
					afterSpace = true;
				}
			}

			token = token.next;
		}
		return sb.toString();
	}
	
	/**
	 * Extracting comment content from the provided text. If not such comment we
	 * will notify the case with null.
	 * 
	 * @param text The text where the comment is added.
	 * 
	 * @return the comment content from the provided text.
	 */
	private String getCommentTextFromCaret(String text) {
		// A comment token is taken as the body when it both follows and precedes a comment token.
		// Only the last such body is kept, and it is dropped if any later token is neither text,
		// comment nor end. So a trimmed body is returned only for a comment followed by plain
		// text. lastToken starts as the first token itself.
		String textFromContext = null;
		XMLLexerTokenMarker tm = new XMLLexerTokenMarker();
		tm.insertLines(0, 1);
		Token token = tm.markTokens(text, 0);
		Token commentContentToken = null;
		Token lastToken = token;
		// 127 marks the end token, 1 a comment token, 0 a plain text token.
		while (token != null && token.id != 127) {
			if (lastToken.id == 1
					&& token.id == 1
					&& token.next != null
					&& token.next.id == 1) {
				commentContentToken = token;
			} else if (commentContentToken != null) {
				if (token.id != 0 && token.id != 1 && token.id != 127) {
					commentContentToken = null;
				}
			}
			lastToken = token;
			token = token.next;
		}

		if (commentContentToken != null) {
			textFromContext = text.substring(commentContentToken.offsetInLine,
					commentContentToken.offsetInLine + commentContentToken.length).trim();
		}
		return textFromContext;
	}

	@Override
	public String computePromptTextFromCaret(int offset) throws BadLocationException {
		// The lookback for the prompt comment is at most 6000 characters before the caret.
		String text = getTextBeforeCaret(offset, 6000);
		return getCommentTextFromCaret(text);
	}

	@Override
	public ContextInfo getCurrentContextInfo(boolean shouldContainMarkup, InputContext inputContext)
			throws BadLocationException {

		int start = textEditorPage.getSelectionStart();
		int end = textEditorPage.getSelectionEnd();

		// The whole document is used for DOCUMENT, or for AUTO_SELECTION_DOCUMENT without a
		// selection. Otherwise the current selection is used.
		if (inputContext == InputContext.DOCUMENT
				|| (inputContext == InputContext.AUTO_SELECTION_DOCUMENT && start == end)) {
			start = 0;
			end = document.getLength();
		}

		try {
			String text = document.getText(start, end - start);
			return new ContextInfo(text, start, end);
		} catch (BadLocationException e) {
			log.error(e.getMessage(), e);
		}
		// On a read failure the context keeps the computed range but carries empty text.
		return new ContextInfo("", start, end);
	}

	@Override
	public ContextInfo getCurrentNodeContent(boolean shouldContainMarkup) {
		ContextInfo toRet = null;
		try {
			// Returns null when no element is found and also when evaluation or reading fails.
			List<NodeOffset> nodeOffsets = xPathEffector.findNodeOffsetsByXPath("self::*[1]");
			if (nodeOffsets.isEmpty()) {
				return null;
			}
			int start = nodeOffsets.get(0).getStart();
			int end = nodeOffsets.get(0).getEnd();
			String text = document.getText(start, end - start);
			toRet = new ContextInfo(text, start, end);
		} catch (BadLocationException | XPathException e) {
			log.debug("Cannot determine current element", e);
		}

		return toRet;
	}

	/**
	 * The first call gives the original context, or the current element when there is none. Later
	 * calls grow the previous context to the smallest element that encloses it.
	 */
	@Override
	public ContextInfo expandContext(ContextInfoSession contextInfoSession) throws BadLocationException {
		ContextInfo previous = contextInfoSession.getPreviouslyUsedContext();
		ContextInfo toRet = previous == null ? contextInfoSession.getOriginalContext() : previous;
		if (previous == null && toRet == null) {
			toRet = getCurrentNodeContent(true);
		} else if (previous != null) {
			try {
				for (NodeOffset node : xPathEffector.findNodeOffsetsByXPath("ancestor-or-self::*")) {
					boolean encloses = node.getStart() <= previous.getStartOffset() && node.getEnd() >= previous.getEndOffset()
							&& node.getEnd() - node.getStart() > previous.getEndOffset() - previous.getStartOffset();
					if (encloses && (toRet == previous || node.getEnd() - node.getStart() < toRet.getEndOffset() - toRet.getStartOffset())) {
						toRet = new ContextInfo(document.getText(node.getStart(), node.getEnd() - node.getStart()), node.getStart(), node.getEnd());
					}
				}
			} catch (XPathException e) {
				log.debug("Cannot determine the enclosing element", e);
			}
		}
		if (toRet != null) {
			contextInfoSession.setPreviouslyUsedContext(toRet);
		}
		return toRet;
	}

	@Override
	public void cleanUp() {
		// Nothing to clean
	}

	@Override
	public String getContentAroundCaret(int maxNumberOfChars) throws BadLocationException {
		return getContentAroundCaretInternal(maxNumberOfChars, false);
	}

	public String extractContextWithCaretMarker(int maxNumberOfChars) throws BadLocationException {
		return getContentAroundCaretInternal(maxNumberOfChars, true);
	}

	private String getContentAroundCaretInternal(int maxNumberOfChars, boolean includeCaret)
			throws BadLocationException {
		// The window of maxNumberOfChars is centred on the caret and shifted to stay inside the
		// document. E.g. with length 1000 and max 200: caret 500 gives start 400, caret 50 gives
		// start 0, and caret 950 gives start 800.
		int offset = getCaretOffset();
		int startOffset, length;
		int documentSize = document.getLength();
		if (documentSize < maxNumberOfChars) {
			startOffset = 0;
			length = documentSize;
		} else if (offset < maxNumberOfChars / 2) {
			startOffset = 0;
			length = maxNumberOfChars;
		} else if (offset + maxNumberOfChars / 2 > documentSize) {
			startOffset = documentSize - maxNumberOfChars;
			length = maxNumberOfChars;
		} else {
			startOffset = offset - maxNumberOfChars / 2;
			length = maxNumberOfChars;
		}

		String content = document.getText(startOffset, length);
		if (includeCaret) {
			int caretPositionInContent = offset - startOffset;
			// "[CARET]" is spliced in at the caret's index within the window, e.g. caret 500 with
			// start 400 puts it at index 100.
			if (caretPositionInContent >= 0 && caretPositionInContent <= content.length()) {
				content = content.substring(0, caretPositionInContent) + "[CARET]"
						+ content.substring(caretPositionInContent);
			}
		}
		return content;
	}

	@Override
	public ContextInfo getEntireDocumentContent(boolean shouldContainMarkup) throws BadLocationException {
		String text;
		try {
			// The content reader is preferred, and the live document text is used only if reading
			// throws IOException.
			contentReader = textEditorPage.getParentEditor().createContentReader();
			text = IOUtil.read(contentReader).toString();
		} catch (IOException e) {
			text = document.getText(0, document.getLength());
		}
		if (!shouldContainMarkup) {
			text = TextUtils.removeMarkup(text);
		}

		text = text.trim();
		// The range always spans the full document length, independent of markup removal and
		// trimming.
		return new ContextInfo(text, 0, document.getLength());
	}

	@Override
	public int getCaretOffset() {
		return textEditorPage.getCaretOffset();
	}

	@Override
	public boolean hasSelection() {
		return textEditorPage.hasSelection();
	}

	@Override
	public URL getEditorLocation() {
		return this.editorLocation;
	}

	@Override
	public void prepareSelectionForReplaceAction(InputContext inputContext) {
		// The same rule as getCurrentContextInfo applies: the whole document is selected for
		// DOCUMENT, or for AUTO_SELECTION_DOCUMENT when nothing is selected.
		if ((!hasSelection() && inputContext == InputContext.AUTO_SELECTION_DOCUMENT)
				|| inputContext == InputContext.DOCUMENT) {
			textEditorPage.select(0, document.getLength());
		}
	}

	/**
	 * Reloads the content.
	 * 
	 * @param content The new content.
	 * @param shouldMarkAsClean When <code>true</code> it will mark editor as clean.
	 */
	public void reloadContent(String content, boolean shouldMarkAsClean) throws IOException {
		// The whole content is replaced on the UI thread as one undo step. A failed replacement is
		// only logged, and the editor is still marked clean when requested.
		Display.getDefault().syncExec(() -> {
			try {
				// Group all the editing actions under one 'undo' if more than one action was applied.
				textEditorPage.beginCompoundUndoableEdit();
				document.remove(0, document.getLength());
				document.insertString(0, content, null);

			} catch (BadLocationException e) {
				log.warn(e.getMessage(), e);
			} finally {
				textEditorPage.endCompoundUndoableEdit();
			}
			if (shouldMarkAsClean) {
				textEditorPage.getParentEditor().setModified(false);
			}
		});
	}

	@Override
	public boolean isConcurrentEditingEnabled() {
		//Not supported.
		return false;
	}
}
