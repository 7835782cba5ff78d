package com.valtevik.positron.plugin;

import com.valtevik.tokenmarker.xml.XMLLexerTokenMarker;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.syntaxhighlight.marker.Token;

/**
 * Contains prefix extraction implementation used by {@code CompletionImplementationProviderForTextPage}.
 * 
 *
 */
public class PrefixExtractorForTextPage implements PrefixExtractor {
  
  private static final Logger logger = LoggerFactory.getLogger(PrefixExtractorForTextPage.class.getName());
  
  /**
   * Access to the current XML document in the text page.
   */
  protected Document document;

  public PrefixExtractorForTextPage(Document document) {
    this.document = document;
  }

  @Override
  public String computeUserInputFromDocument(int offset, int maxNumberOfChars) throws BadLocationException {
    String text = getTextBeforeCaret(offset, maxNumberOfChars);
    // The user input is the text after the last newline before the caret.
    text = text.substring(text.lastIndexOf('\n') + 1);
    
    return getOnlyTextTokens(text);
  }
  
  /**
   * Computes prompt text from comment to the left of the caret.
   * 
   * @param offset The current offset.
   * 
   * @return The prompt text.
   * @throws BadLocationException
   */
  @Override
  public String computePromptTextFromCaret(int offset) throws BadLocationException {
    // The prompt search looks back at most 6000 characters, then drops the partial first line of
    // that window when it starts after offset 0.
    String text = getTextBeforeCaret(offset, 6000);
    return getCommentTextFromCaret(text);
  }

  /**
   * Extracts text from the document taking into account
   * the given offset and a text limit.
   * 
   * @param offset The current offset.
   * @param maxNumberOfChars Maximum number of text characters to get.
   * 
   * @return The text from the document.
   * 
   * @throws BadLocationException
   */
  private String getTextBeforeCaret(int offset, int maxNumberOfChars) throws BadLocationException {
    // Limited number of characters.
    int startOffset = offset - maxNumberOfChars;
    // Clamped so reading never starts before the document. For example, offset 100 with max 6000
    // gives start 0 and reads 100 characters. Offset 8000 gives start 2000 and reads 6000.
    if (startOffset < 0) {
      startOffset = 0;
    }
    
    String text = document.getText(startOffset, offset - startOffset);
    logger.debug("Raw text {}", text);
    
    // Unless the window starts at offset 0, everything up to and including the first newline is
    // dropped, because the limit may have cut that line. Later lines are kept, so "ab\ncd\nef"
    // becomes "cd\nef". With no newline, the whole window is kept.
    int newlineIndex = text.indexOf('\n');
    if (startOffset > 0 && newlineIndex != -1) {
      text = text.substring(newlineIndex + 1);
    }
    
    logger.debug("After first newline {}", text);
    
    return text;
  }

  /**
   * @param text The text.
   * 
   * @return Only the text tokens of the given text.
   */
  private String getOnlyTextTokens(String text) {
    StringBuilder sb = new StringBuilder();
    
    XMLLexerTokenMarker tm = new XMLLexerTokenMarker();
    
    // The marker needs line 0 registered before markTokens is asked to tokenize it.
    tm.insertLines(0, 1);
    Token token = tm.markTokens(text, 0);
    
    boolean afterSpace = false;
    
    // Token id 127 marks the end of the line, id 0 marks plain text.
    while (token != null && token.id != 127) {
      // Text tokens are copied as they are. Each run of markup tokens becomes a single space, and
      // no space is added after text that already ends in whitespace.
      if (token.id == 0) {
        sb.append(text.substring(token.offsetInLine, token.offsetInLine + token.length));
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
   * Extracts text that is inside a comment which is located to the left of the caret.
   * 
   * @param text The document  text.
   * 
   * @return The extracted prompt text or <code>null</code> if there is no prompt text.
   */
  private String getCommentTextFromCaret(String text) {
    String textFromContext = null;
    
    XMLLexerTokenMarker tm = new XMLLexerTokenMarker();
    
    tm.insertLines(0, 1);
    Token token = tm.markTokens(text, 0);
    
    
    Token commentContentToken = null;
    Token lastToken = token;
    // Token id 127 marks the end of the line, id 1 a comment, id 0 plain text.
    while (token != null && token.id != 127) {
      
      // A token counts as comment content when it and the tokens on both sides of it are comment
      // tokens. The last such match in the text wins.
      if ((lastToken.id == 1) && (token.id == 1) 
          && (token.next != null && token.next.id == 1)) {
        //after --
        commentContentToken = token;
      } else {
        // Any later token that is neither text, comment nor line end discards the match, so only a
        // comment followed by nothing but text gives a prompt.
        if (commentContentToken != null) {
          //Check after first token of the content.
          if (token.id != 0 && 
              token.id != 1 && 
              token.id != 127) {
            commentContentToken = null;
          }
        }
      }
      
      lastToken = token;
      token = token.next;
    }
    
    // Returns the trimmed comment content, or null when no comment was found.
    if (commentContentToken != null) {
      // Found
      textFromContext = text.substring(commentContentToken.offsetInLine, commentContentToken.offsetInLine + commentContentToken.length).trim();
    }

    return textFromContext;
  }
}
