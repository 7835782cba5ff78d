package com.valtevik.positron.plugin.completion.text;

import com.valtevik.positron.core.interactions.ContextInfo;
import com.valtevik.positron.core.interactions.DocumentContentInteractor;
import com.valtevik.positron.core.util.TextUtils;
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
 * Extracts the last characters in the document text, before the caret.
 */
public class PrefixExtractorForTextPage implements DocumentContentInteractor {
  
  private static final Logger logger = LoggerFactory.getLogger(PrefixExtractorForTextPage.class.getName());

  /**
   * The document.
   */
  protected Document document;
  
  /**
   * Text component.
   */
  private JTextComponent textComponent;
  
  /**
   * Reader to read the content of the editor.
   */
  private Reader contentReader;

  /**
   * The current editor URL.
   */
  private URL editorLocation;
  
  /**
   * XPath utility.
   */
  private TextXPathEffector xPathEffector;

  /**
   * Highlighter for inserted text
   */
  private TextPageHighlighter textHighlighter;
  
  /**
   * Text page
   */
  private WSTextEditorPage textEditorPage;


  /**
   * Constructor.
   * 
   * @param textEditorPage     The text editor page.
   * @param xPathEffector      The XPath util used to determine the current element and it's content.
   */
  public PrefixExtractorForTextPage(WSTextEditorPage textEditorPage, TextXPathEffector xPathEffector) {
    // The content reader, location and highlighter are captured once here. The highlighter starts
    // listening to caret moves immediately, so cleanUp must be called to detach it.
    this.textEditorPage = textEditorPage;
    this.document = textEditorPage.getDocument();
    
    // Init text component and document.
    this.textComponent = (JTextComponent) textEditorPage.getTextComponent();
    
    // Init content reader.
    this.contentReader = textEditorPage.getParentEditor().createContentReader();
    
    // Init editor location.
    this.editorLocation = this.textEditorPage.getParentEditor().getEditorLocation();
    
    this.xPathEffector = xPathEffector;
    
    textHighlighter = new TextPageHighlighter(textComponent);
  }

  /**
   * Calculate the user input based on the maximum number of characters and the current caret offset.
   *  
   * @param offset             The current caret offset inside the document.
   * @param maxNumberOfChars   The maximum number of characters.
   * 
   * @return The user input calculated from document.
   * 
   * @throws BadLocationException
   */
  public String computeUserInputFromDocument(int offset, int maxNumberOfChars) throws BadLocationException {
    String text = getTextBeforeCaret(offset, maxNumberOfChars);
    return getOnlyTextTokens(text);
  }

  /**
   * @return The text from start offset to given offset, starting after the first newline, if any.
   */
  private String getTextBeforeCaret(int offset, int maxNumberOfChars) throws BadLocationException {
    // The window holds at most maxNumberOfChars characters ending at the caret, clamped at the
    // document start. For example, offset 10 with maximum 50 reads characters 0 to 10.
    int startOffset = offset - maxNumberOfChars;
    if (startOffset < 0) {
      startOffset = 0;
    }
    String text = document.getText(startOffset, offset - startOffset);
    logger.debug("Raw text {}", text);
    // Skip first newline that might break the text but consider the first line otherwise.
    int newlineIndex = text.indexOf('\n');
    // Everything up to the first newline is dropped, unless the window starts at the document
    // start. For example, "ab\ncd" read from offset 5 becomes "cd". A window with no newline is
    // kept whole.
    if (startOffset > 0 && newlineIndex != -1) {
      text = text.substring(newlineIndex + 1);
    }
    logger.debug("After first newline {}", text);
    return text;
  }

  /**
   * @return <code>text</code> string containing only the text tokens.
   */
  private String getOnlyTextTokens(String text) {
    StringBuilder sb = new StringBuilder();
    XMLLexerTokenMarker tm = new XMLLexerTokenMarker();
    tm.insertLines(0, 1);
    // The whole text is lexed as one line, so token offsets are positions in text.
    Token token = tm.markTokens(text, 0);
    boolean afterSpace = false;
    // Token ids: 0 is plain text, 127 marks the end of the line.
    while (token != null && token.id != 127) {
      // Each run of non-text tokens becomes a single space, and none is added after text that
      // already ends in whitespace. For example, text "x", markup, then text "y" gives "x y".
      if (token.id == 0) {
        sb.append(text.substring(token.offsetInLine, token.offsetInLine + token.length));
        afterSpace = Character.isWhitespace(sb.charAt(sb.length() - 1));
      } else if (!afterSpace) {
        sb.append(' ');
        afterSpace = true;
      }
      token = token.next;
    }
    return sb.toString();
  }

  /**
   * @return The content of a syntax comment.
   */
  private String getCommentTextFromCaret(String text) {
    String textFromContext = null;
    
    XMLLexerTokenMarker tm = new XMLLexerTokenMarker();
    tm.insertLines(0, 1);
    Token token = tm.markTokens(text, 0);
    Token commentContentToken = null;
    // A comment token is taken as content only when both its neighbours are comment tokens. Any
    // later token that is not text, comment or line end resets the choice, so a comment closed
    // before the caret gives null.
    Token lastToken = token;
    // Token ids: 0 is plain text, 1 is comment, 127 marks the end of the line.
    while (token != null && token.id != 127) {
      // [(, null), (<, null), (!, null), (--, "comment"), (, "comment")]
      // Typed comment.

      if (lastToken.id == 1 && token.id == 1 && token.next != null && token.next.id == 1) {
        commentContentToken = token;
        // [(--, "comment"), (, "comment"), (--, "comment"), (>, null)]
        // Typed end of comment.
      } else if (commentContentToken != null && token.id != 0 && token.id != 1 && token.id != 127) {
        commentContentToken = null;
      }
      lastToken = token;
      token = token.next;
    }

    // The result is null unless the caret sits inside an unclosed comment; otherwise it is the
    // trimmed comment content.
    if (commentContentToken != null) {
      textFromContext = text.substring(commentContentToken.offsetInLine, 
          commentContentToken.offsetInLine + commentContentToken.length).trim();
    }

    return textFromContext;
  }
  
  public String computePromptTextFromCaret(int offset) throws BadLocationException {
    // The search looks back at most 6000 characters, so a comment opened farther before the caret
    // is not found.
    String text = getTextBeforeCaret(offset, 6000);
    return getCommentTextFromCaret(text);
  }

  public ContextInfo getCurrentContextInfo(boolean shouldContainMarkup, boolean fallbackToEntireDocument) throws BadLocationException {
    int selStart = textComponent.getSelectionStart();
    int selEnd = textComponent.getSelectionEnd();
    
    // With no selection and fallback requested, the whole document is used. Markup is always kept
    // here, whatever shouldContainMarkup says.
    if (fallbackToEntireDocument && selStart == selEnd) {
      selStart = 0;
      selEnd = textComponent.getDocument().getLength();
    }
    
    try {
      return new ContextInfo(textComponent.getDocument().getText(selStart, selEnd - selStart), selStart, selEnd);
    } catch (BadLocationException e) {
      logger.error(e.getMessage(), e);
      // On a bad range, the result is empty text that still carries the requested offsets.
      return new ContextInfo("", selStart, selEnd);
    }
  }

  public ContextInfo getCurrentNodeContent(boolean shouldContainMarkup) {
    try {
      // Only the first match is used. An empty list also comes from a non-XML page. The element
      // range stays highlighted until the caret moves or cleanUp runs.
      List<NodeOffset> nodeOffsets = xPathEffector.findNodeOffsetsByXPath("self::*[1]");
      if (nodeOffsets.isEmpty()) {
        return null;
      }
      int start = nodeOffsets.get(0).start;
      int end = nodeOffsets.get(0).end;
      String text = document.getText(start, end - start);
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

  /**
   * The window holds maxNumberOfChars characters centred on the caret, shifted to stay inside the
   * document. For example, with size 100 and maximum 40, caret 90 gives start 60 and caret 50
   * gives start 30.
   */
  public String getContentAroundCaret(int maxNumberOfChars) throws BadLocationException {
    int offset = getCaretOffset();
    int documentSize = document.getLength();
    int startOffset, length;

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

    return document.getText(startOffset, length);
  }

  public ContextInfo getEntireDocumentContent(boolean shouldContainMarkup) throws BadLocationException {
    String text;
    try {
      // Reading uses a content reader created for this call; if that fails, the document text is used
      // instead. The returned offsets span the whole document even after trimming and markup
      // removal, so they need not match the text length.
      try (Reader reader = textEditorPage.getParentEditor().createContentReader()) {
        text = IOUtil.read(reader).toString();
      }
    } catch (IOException e) {
      text = textComponent.getDocument().getText(0, textComponent.getDocument().getLength());
    }
    if (!shouldContainMarkup) {
      text = TextUtils.removeMarkup(text);
    }
    text = text.trim();
    return new ContextInfo(text, 0, textComponent.getDocument().getLength());
  }

  /**
   * @return Caret offset.
   */
  public int getCaretOffset() {
    // Selection end is used as the caret, so with a selection this is its end whichever way it was
    // made.
    return textComponent.getSelectionEnd();
  }

  public boolean hasSelection() {
    return textComponent.getSelectionStart() != textComponent.getSelectionEnd();
  }

  public URL getEditorLocation() {
    return editorLocation;
  }

  public void prepareSelectionForReplaceAction() {
    // No selection, make the selection the whole document.
    if (!this.hasSelection()) {
      textComponent.setSelectionStart(0);
      textComponent.setSelectionEnd(textComponent.getDocument().getLength());
    }
  }

  public void reloadContent(String content, boolean shouldMarkAsClean) throws IOException {
    // The whole text is replaced. Only with shouldMarkAsClean is the editor flagged as unmodified.
    textComponent.setText(content);
    if (shouldMarkAsClean) {
      textEditorPage.getParentEditor().setModified(false);
    }
  }
  
  public boolean isConcurrentEditingEnabled() {
    return false;
  }
}
