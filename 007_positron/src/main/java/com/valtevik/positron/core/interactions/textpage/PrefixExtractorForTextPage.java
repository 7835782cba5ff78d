package com.valtevik.positron.core.interactions.textpage;

import com.valtevik.positron.core.aiignore.OperationCancelledByAiIgnoreException;
import com.valtevik.positron.core.interactions.ContextInfo;
import com.valtevik.positron.core.interactions.DocumentContentInteractor;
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
import javax.swing.text.JTextComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.io.IOUtil;
import ro.sync.exml.workspace.api.editor.page.text.WSTextEditorPage;
import ro.sync.exml.workspace.api.editor.page.text.xml.XPathException;
import ro.sync.syntaxhighlight.marker.Token;

/**
 * Extracts user text using a Text page.
 * 
 */
public class PrefixExtractorForTextPage implements DocumentContentInteractor {
	
	private static final Logger logger = LoggerFactory.getLogger(PrefixExtractorForTextPage.class.getName());
	protected Document document;
	private JTextComponent textComponent;
	private Reader contentReader;
	private URL editorLocation;
	private TextXPathEffector xPathEffector;
	private TextPageHighlighter textHighlighter;
	private WSTextEditorPage textEditorPage;
	
	/**
	 * Constructor.
	 * 
	 * @param textEditorPage Text page.
	 * @param xPathEffector  The XPath effector.
	 */
	public PrefixExtractorForTextPage(
	    WSTextEditorPage textEditorPage,
	    TextXPathEffector xPathEffector) {
		this.textEditorPage = textEditorPage;
		this.document =  textEditorPage.getDocument();
    this.textComponent = (JTextComponent) textEditorPage.getTextComponent();
	  this.contentReader = textEditorPage.getParentEditor().createContentReader();
	  this.editorLocation = textEditorPage.getParentEditor().getEditorLocation();
	  this.xPathEffector = xPathEffector;
	  this.textHighlighter = new TextPageHighlighter(textComponent);
	}

  @Override
  public String computeUserInputFromDocument(int offset, int maxNumberOfChars) throws BadLocationException {

    String text = getTextBeforeCaret(offset, maxNumberOfChars);
    
    // We received the prompt text and we need to filter it and take only the text from it.
    // We don't consider the tags and the attributes.
    return getOnlyTextTokens(text);
  }

  /**
   * Returns at most maxNumberOfChars ending at offset. Example: offset 100 and max 6000 clamp the
   * start to 0. Whenever a newline is present, everything up to and including the first one is
   * dropped, unless the window starts at offset 0.
   */
  private String getTextBeforeCaret(int offset, int maxNumberOfChars) throws BadLocationException {
    int startOffset = offset - maxNumberOfChars;
    if (startOffset < 0) {
      startOffset = 0;
    }
    
    // An offset past the document length makes this throw BadLocationException.
    String text = document.getText(startOffset, offset - startOffset);
    
    logger.debug("Raw text {}", text);
    
    // We throw the first incomplete line of text.
    int newlineIndex = text.indexOf('\n');
    if (startOffset > 0 && newlineIndex != -1) {
      text = text.substring(newlineIndex + 1);
    }
    logger.debug("After first newline {}", text);
    
    return text;
  }

  private String getOnlyTextTokens(String text) {
    StringBuilder sb = new StringBuilder();

    // Token marker.
    XMLLexerTokenMarker tm = new XMLLexerTokenMarker();
    // Registers line 0 so the whole text can be tokenized as that single line.
    tm.insertLines(0, 1);
    Token token = tm.markTokens(text, 0);
    
    boolean afterSpace = false;
    
    // Token id 127 marks the end of the line.
    while (token != null && token.id != 127) {
      // Only text tokens (id 0) contribute characters. Any run of other tokens collapses into one
      // space, and none is added when the output already ends in whitespace.
      if (token.id == 0) {
        // Text token. Append it.
        sb.append(text.substring(token.offsetInLine, token.offsetInLine + token.length));
        afterSpace = Character.isWhitespace(sb.charAt(sb.length() - 1));
      } else {
        // Element content
        // Puts only if necessary.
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
   * Tries to detect a comment placed before the current caret position. If it has the pattern <!--  some text -->
   * it will return "some text".
   * 
   * @param text Text to evaluate.
   * 
   * @return The detected prompt text or null.
   */
  private String getCommentTextFromCaret(String text) {
    String textFromContext = null;
    
    // Token marker.
    XMLLexerTokenMarker tm = new XMLLexerTokenMarker();
    tm.insertLines(0, 1);
    Token token = tm.markTokens(text, 0);
    Token commentContentToken = null;
    Token lastToken = token;

    // Token id 0 is text, 1 is comment and 127 marks the end of the line.
    while (token != null && token.id != 127) {
      // A comment token between two comment tokens is taken as the body between the comment
      // delimiters. A later comment replaces an earlier one, so the last comment wins.
      if (lastToken.id == 1 && token.id == 1 && 
          token.next != null && token.next.id == 1) {
        // <!-- --
        commentContentToken = token;
      } else if (commentContentToken != null && token.id != 0 && token.id != 1 && token.id != 127) {
        // Other content follows the comment, discard it.
        commentContentToken = null;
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

    // Looks back at most 6000 characters, and the dropped first line is never searched.
    String text = getTextBeforeCaret(offset, 6000);
    
    // Search for the <!-- prompt text --> pattern
    return getCommentTextFromCaret(text);
  }

	@Override
	public ContextInfo getCurrentContextInfo(boolean shouldContainMarkup, InputContext inputContext) throws BadLocationException {
		int selStart = textComponent.getSelectionStart();
		int selEnd = textComponent.getSelectionEnd();
		// DOCUMENT always uses the whole document. AUTO_SELECTION_DOCUMENT uses it only when the
		// selection is empty, and otherwise the selection is used.
		if (inputContext == InputContext.DOCUMENT
				|| (inputContext == InputContext.AUTO_SELECTION_DOCUMENT && selStart == selEnd)) {
			selStart = 0;
			selEnd = textComponent.getDocument().getLength();
		}
		
		try {
			return new ContextInfo(
            textComponent.getDocument().getText(selStart, selEnd - selStart), 
            selStart,
            selEnd);
		} catch (BadLocationException e) {
			// On failure the text is empty but the selection offsets are kept.
			logger.error(e.getMessage(), e);
			return new ContextInfo("", selStart, selEnd);
		} 
	}
  
	/* (non-Javadoc)
	 * @see com.valtevik.positron.core.interactions.DocumentContentInteractor#getCurrentNodeContent(boolean)
	 */
	@Override
	public ContextInfo getCurrentNodeContent(boolean shouldContainMarkup) {
		try {
			// Only the first match is used.
			List<NodeOffset> nodeOffsets = xPathEffector.findNodeOffsetsByXPath("self::*[1]");
			if (nodeOffsets.isEmpty()) {
				return null;
			}
			
			// Text page.
			int start = nodeOffsets.get(0).getStart();
			int end = nodeOffsets.get(0).getEnd();
			String text = document.getText(start, end - start);
			
			// The highlight stays until the caret moves or cleanUp is called.
			textHighlighter.addHighlight(start, end);
			
			return new ContextInfo(text, start, end);
		} catch (BadLocationException | XPathException e) {
			logger.debug("Cannot determine current element", e);
			return null;
		}
	}

	@Override
	public void cleanUp() {
		textHighlighter.cleanUp();
		try {
			contentReader.close();
		} catch (IOException e) {
			logger.debug(e.getMessage(), e);
		}
	}
	
	@Override
	public String getContentAroundCaret(int maxNumberOfChars) throws BadLocationException {
		int offset = getCaretOffset();
		int documentSize = document.getLength();

		int startOffset;
		int length;

		// Example with max 1000 and a 5000-char document: caret 300 gives [0,1000), caret 4800
		// gives [4000,5000), and caret 2000 gives [1500,2500). Length is always max unless the
		// document is shorter.
		if (documentSize < maxNumberOfChars) {
			// The document is smaller than the maximum number of characters, so return the entire document.
			startOffset = 0;
			length = documentSize;
		} else if (offset < maxNumberOfChars / 2) {
			// The caret is near the beginning of the document
			startOffset = 0;
			length = maxNumberOfChars;
		} else if (offset + maxNumberOfChars / 2 > documentSize) {
			// The caret is near the end of the document
			startOffset = documentSize - maxNumberOfChars;
			length = maxNumberOfChars;
		} else {
			// The caret is in the middle of the document
			startOffset = offset - maxNumberOfChars / 2;
			length = maxNumberOfChars;
		}

		return document.getText(startOffset, length);
	}

	@Override
	public ContextInfo getEntireDocumentContent(boolean shouldContainMarkup) throws BadLocationException {
		String text;
		// The editor content reader is preferred. The Swing document text is only a fallback.
		try (Reader reader = textEditorPage.getParentEditor().createContentReader()) {
			text = IOUtil.read(reader).toString();
		} catch (IOException e) {
			// We got an exception while reading the document. Let's try reading less accurate.
			text = textComponent.getDocument().getText(0, textComponent.getDocument().getLength());
		}
		
		if (!shouldContainMarkup) {
			text = TextUtils.removeMarkup(text);
		}
		
		text = text.trim();
		
		// The end offset is the document length, not the length of the trimmed or markup-free
		// text.
		return new ContextInfo(text, 0, textComponent.getDocument().getLength());
	}

	@Override
	public int getCaretOffset() {
		// With a selection, the caret is taken as its end.
		return textComponent.getSelectionEnd();
	}

	@Override
	public boolean hasSelection() {
		return textComponent.getSelectionStart() != textComponent.getSelectionEnd();
	}

	@Override
	public URL getEditorLocation() {
		return editorLocation;
	}

	@Override
	public void prepareSelectionForReplaceAction(InputContext inputContext) {
		// If we replace the document entirely, mark it as fully selected.
		if ((!hasSelection() && inputContext == InputContext.AUTO_SELECTION_DOCUMENT)
				|| inputContext == InputContext.DOCUMENT) {
			textComponent.setSelectionStart(0);
			textComponent.setSelectionEnd(textComponent.getDocument().getLength());
		}
	}

  @Override
  public void reloadContent(String content, boolean shouldMarkAsClean) throws IOException {
    textComponent.setText(content);
    
    if (shouldMarkAsClean) {
      textEditorPage.getParentEditor().setModified(false);
    }
  }

  @Override
  public boolean isConcurrentEditingEnabled() {
    return false;
  }

	@Override
	public ContextInfo expandContext(ContextInfoSession contextInfoSession)
			throws BadLocationException, OperationCancelledByAiIgnoreException {
		ContextInfo originalContext = contextInfoSession.getOriginalContext();
		ContextInfo previousContext = contextInfoSession.getPreviouslyUsedContext();
		
		ContextInfo toRet = null;
		try {
			// The first call returns the original context, or the current element when there is
			// none. Later calls grow the previous context to its enclosing element.
			if (previousContext == null && originalContext != null) {
				toRet = originalContext;
			} else if (previousContext == null && originalContext == null) {
				toRet = buildContext("self::*[1]");
			} else {
				toRet = extendCurrentContext(previousContext);
			}
			
			// The selection mirrors the returned range, and the session stores it so the next call
			// grows from there.
			if (toRet != null) {
        textComponent.setSelectionStart(toRet.getStartOffset());
        textComponent.setSelectionEnd(toRet.getEndOffset());
			  contextInfoSession.setPreviouslyUsedContext(toRet);
			}
		} catch (XPathException e) {
			// An XPath failure leaves the selection and session unchanged and returns null.
			logger.error(e.getMessage(), e);
		}
		
		return toRet;
	}

	private ContextInfo extendCurrentContext(ContextInfo originalContext)
			throws BadLocationException, XPathException {
		int targetOffsetStart = originalContext.getStartOffset();
		int targetOffsetEnd = originalContext.getEndOffset();
		NodeDetectorForTextPage targetNodeDetector = new NodeDetectorForTextPage(textEditorPage,
				targetOffsetStart, targetOffsetEnd);
		
		NodeOffset parent = targetNodeDetector.findFirstParent();
		if (parent != null) {
			int selStart = parent.getStart();
      int selEnd = parent.getEnd();
			return new ContextInfo(textComponent.getDocument().getText(selStart, selEnd - selStart), selStart, selEnd);
		} else {
			// With no strictly enclosing element, the context is returned unchanged, so repeated
			// expansion stops here.
			return originalContext;
		}
	}

	private ContextInfo buildContext(String xpath) throws BadLocationException, XPathException {
		List<NodeOffset> nodeOffsets = xPathEffector.findNodeOffsetsByXPath(xpath);
		if (!nodeOffsets.isEmpty()) {
			// Text page.
			int start = nodeOffsets.get(0).getStart();
			int end = nodeOffsets.get(0).getEnd();
			String text = document.getText(start, end - start);
			
			return new ContextInfo(text, start, end);
		} else {
			return null;
		}
	}
}
