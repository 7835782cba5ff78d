package com.valtevik.positron.plugin.openai;

import com.valtevik.positron.plugin.AuthorStylesheet;
import com.valtevik.positron.plugin.PrefixExtractorForAuthorPage;

import javax.swing.text.BadLocationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.ecss.extensions.api.AuthorDocumentController;

/**
 * Implementation for the editor
 * Built above {@link PrefixExtractorForAuthorPage}.
 *
 */
public class OpenAIPrefixExtractorForAuthorPage extends PrefixExtractorForAuthorPage  {
  
  private static final org.slf4j.Logger logger = LoggerFactory.getLogger(OpenAIPrefixExtractorForAuthorPage.class.getName());
  
  /**
   * A nominal number of characters that should be included in the prompt.
   */
  private int maxNumberOfCharsInPrompt;
  
  /**
   * Constructor.
   * 
   * @param authorDocumentController Content provider in Oxygen Author.
   * @param authorStylesheet Computes element markup path.
   */
  public OpenAIPrefixExtractorForAuthorPage(AuthorDocumentController authorDocumentController, AuthorStylesheet authorStylesheet) {
    // By default, at most 6000 characters before the caret go into the prompt.
    this(authorDocumentController, authorStylesheet, 6000);
  }
  
  /**
   * Constructor.
   * 
   * @param authorDocumentController Content provider in Oxygen Author.
   * @param authorStylesheet Computes element markup path.
   * @param maxNumberOfCharsInPrompt Max number of chars in prompt.
   */
  public OpenAIPrefixExtractorForAuthorPage(
      AuthorDocumentController authorDocumentController, 
      AuthorStylesheet authorStylesheet, 
      int maxNumberOfCharsInPrompt) {
    super(authorDocumentController, authorStylesheet);
    this.maxNumberOfCharsInPrompt = maxNumberOfCharsInPrompt;
  }
  
  /**
   * Extract the prefix from the current offset in the document. Take only 
   * {@link #maxNumberOfCharsInPrompt} number of chars before the caret. 
   * 
   * @param offset Offset before caret.
   * 
   * @return The prefix
   */
  @Override
  public String computePrefix(int offset) throws BadLocationException {
    return computePrefix(offset, maxNumberOfCharsInPrompt);    
  }
  
  /**
   * Extract the prefix from the current offset in the document.
   * 
   * @param offset Offset before the caret.
   * @param maxNumberOfChars A maximum number of characters to extract.
   * 
   * @return The extracted prefix.
   */
  @Override
  public String computePrefix(int offset, int maxNumberOfChars) throws BadLocationException {
    // For example, an offset of 10000 and a limit of 6000 start at 4000. An offset of 100 is
    // clamped to start at 0.
    int startOffset = offset - maxNumberOfChars;
    if (startOffset < 0) {
      startOffset = 0;
    }
    
    String text = getTextWithNewlinesBetweenBlocks(startOffset, offset - 1);
    
    // The window can start in the middle of a word, so the partial leading word is trimmed unless
    // the window starts at 0.
    if (startOffset > 0) {
      text = fromFirstPunctuationOrSpace(text);
    }
    
    logger.debug("Prefix: {}", text);
    
    return text;
  }
  
  /**
   *  Trim the start of the prefix up to the first uppercase letter, or after
   *  the first punctuation or space, whichever comes first.
   *  <code>tory God is sitting on a </code> 
   *  => <code>God is sitting on a </code>
   *  
   * @param text The text from which to get the prefix.
   * 
   * @return The new prefix.
   */
  static String fromFirstPunctuationOrSpace(String text) {
    String ret = text;
    int length = text.length();
    boolean end = false;
    for (int i = 0; i < length && !end; i++) {
      char ch = text.charAt(i);
      // An uppercase letter is kept as the new start. Any other character that is not a letter or
      // digit is dropped together with everything before it.
      if (Character.isUpperCase(ch)) {
        ret = text.substring(i, length);
        end = true;
      } else if (!Character.isLetterOrDigit(ch) /*= is punctuation or space*/) {
        ret = text.substring(i + 1, length);
        end = true;
      }
    }
    // Text made only of lowercase letters and digits comes back unchanged, and an empty string
    // comes back empty. For example, "abcDef" gives "Def", and "ab, cd" gives " cd".
    return ret;
  }
}
