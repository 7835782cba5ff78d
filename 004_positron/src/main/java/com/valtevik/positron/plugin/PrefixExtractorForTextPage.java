package com.valtevik.positron.plugin;

import com.valtevik.tokenmarker.xml.XMLLexerTokenMarker;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.syntaxhighlight.marker.Token;

/**
 * Prefix extractor for the text page.
 * 
 */
public class PrefixExtractorForTextPage implements PrefixExtractor {
  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(PrefixExtractorForTextPage.class.getName());

  /**
   * The document.
   */
  protected Document document;
  /**
   * The maximum number of characters in the prefix.
   */
  private int maxNumberOfChars;
  
  /**
   * Constructor.
   * 
   * @param document The document.
   * @param maxNumberOfChars The maximum number of characters in the prefix.
   */
  public PrefixExtractorForTextPage(Document document, int maxNumberOfChars) {
    this.document = document;
    this.maxNumberOfChars = maxNumberOfChars;
  }
  
  /**
   * Set the maximum number of characters in the prefix.
   * @param limit The maximum number of characters in the prefix.
   */
  void setMaxNumberOfChars(int limit) {
    this.maxNumberOfChars = limit;
  }

  @Override
  public String computePrefix(int offset) throws BadLocationException {
    return computePrefix(offset, maxNumberOfChars);
  }
  
  @Override
  public String computePrefix(int offset, int maxNumberOfChars) throws BadLocationException {
    String text = getTextBeforeCaret(offset, maxNumberOfChars);
    return getOnlyTextTokens(text);
  }

  /**
   * Get the text before the caret, starting after the first newline found in it unless it starts
   * at the document start.
   * 
   * @param offset Caret offset.
   * @param maxNumberOfChars The maximum number of characters to read before the caret.
   * @return The text before the caret.
   * 
   * @throws BadLocationException
   */
  private String getTextBeforeCaret(int offset, int maxNumberOfChars) throws BadLocationException {
    // The window starts at most maxNumberOfChars before the caret and is clamped at 0. For
    // example, offset 50 with a limit of 200 reads offsets 0 to 50.
    int startOffset = offset - maxNumberOfChars;
    if(startOffset < 0) {
      startOffset = 0;
    }
    String text = this.document.getText(startOffset, offset - startOffset);
    logger.debug("Raw text {}", text);
    // Everything up to and including the first newline in the window is dropped, unless the
    // window starts at offset 0. A window with no newline is kept whole.
    int newlineIndex = text.indexOf('\n');
    if (startOffset > 0 && newlineIndex != -1) {
      text = text.substring(newlineIndex + 1);
    }
    logger.debug("After first newline {}", text);
    return text;
  }

  
  /**
   * Strip from the given text all that is not part of an XML text node,
   * replacing the non-text parts with a single space.
   * 
   * @param text The text.
   * 
   * @return The text tokens, separated by single spaces where other tokens were. 
   */
  private String getOnlyTextTokens(String text) {
    StringBuilder sb = new StringBuilder();
    
    XMLLexerTokenMarker tm = new XMLLexerTokenMarker();
    // The whole text is marked as the single line 0, which is inserted first.
    tm.insertLines(0, 1);

    Token token = tm.markTokens(text, 0);
    boolean lastWasWhitespace = false;
    // Token id 0 marks plain text and 127 the end of the line.
    while (token != null && token.id != 127) {
      if (token.id == 0) {
        sb.append(text.substring(token.offsetInLine, token.offsetInLine + token.length));
        // Tracks whether the output ends in whitespace, so markup after a trailing space adds
        // nothing. Tokens "a ", markup, "c", markup give "a c ".
        lastWasWhitespace = Character.isWhitespace(sb.charAt(sb.length() - 1));
      } else {
        // A run of consecutive non-text tokens collapses to one space. Leading markup gives a
        // leading space.
        if (!lastWasWhitespace) {
          sb.append(' ');
          lastWasWhitespace = true;
        }
      }
      
      token = token.next;
    }
    
    return sb.toString();
  }

  /**
   * Get the content of the last comment in the given text, if no other markup follows it.
   * 
   * @param text The text.
   * 
   * @return The trimmed comment content or <code>null</code>.
   */
  private String getCommentTextFromCaret(String text) {
    String textFromContext = null;
    
    XMLLexerTokenMarker tm = new XMLLexerTokenMarker();
    tm.insertLines(0, 1);
    Token token= tm.markTokens(text, 0);
    Token commentContentToken = null;
    Token lastToken = token;
    // Token id 0 marks plain text, 1 comments and 127 the end of the line.
    while (token != null && token.id != 127) {
      
      // A token counts as comment content only when it and the tokens before and after it are all
      // comment tokens.
      if (lastToken.id == 1 && token.id == 1
          && (token.next != null && token.next.id == 1)) {
        commentContentToken = token;
      } else if (commentContentToken != null && token.id != 0 && token.id != 1 && token.id != 127) {
        commentContentToken = null;
      }
      
      lastToken = token;
      token = token.next;
    }
    
    if(commentContentToken != null) {
      // The result is trimmed and may be empty.
      textFromContext = text.substring(commentContentToken.offsetInLine, commentContentToken.offsetInLine + commentContentToken.length).trim();
    }

    return textFromContext;
  }

  @Override
  public String computePromptTextFromCaret(int offset) throws BadLocationException {
    // This reads the same window as computePrefix, so a comment starting before the first newline
    // in the window is not found.
    String text = getTextBeforeCaret(offset, maxNumberOfChars);
    return getCommentTextFromCaret(text);
  }
}
