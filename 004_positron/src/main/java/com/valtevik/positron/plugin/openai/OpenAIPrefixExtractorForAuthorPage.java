package com.valtevik.positron.plugin.openai;

import com.valtevik.positron.plugin.AuthorStylesheet;
import com.valtevik.positron.plugin.PrefixExtractorForAuthorPage;

import javax.swing.text.BadLocationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.ecss.extensions.api.AuthorDocumentController;

/**
 * Prefix extractor for Author documents in the context of the OpenAI API.
 */
public class OpenAIPrefixExtractorForAuthorPage extends PrefixExtractorForAuthorPage {

  /**
   * <code>Logger</code> object.
   */
  private static final Logger logger = LoggerFactory.getLogger(OpenAIPrefixExtractorForAuthorPage.class.getName());

  /**
   * The maximum number of characters in the prompt.
   */
  private int maxNumberOfCharsInPrompt;

  /**
   * Constructor.
   * 
   * @param controller        The author controller.
   * @param authorStyleSheet  The style information extraction from the
   *                          stylesheet/CSS to determine where formatting
   *                          whitespace is not to be inserted.
   */
  public OpenAIPrefixExtractorForAuthorPage(AuthorDocumentController controller, AuthorStylesheet authorStyleSheet) {
    // The default cap is 10,000 characters before the offset.
    this(controller, authorStyleSheet, OpenAIConstants.MAX_NUMBER_OF_INPUT_CHARS_IN_PROMPT);
  }

  /**
   * Constructor.
   * 
   * @param controller                The author controller.
   * @param authorStyleSheet          The style information extraction from the
   *                                  stylesheet/CSS to determine where formatting
   *                                  whitespace is not to be inserted.
   * @param maxNumberOfCharsInPrompt  The maximum number of characters in a prompt
   *                                  sent to the OpenAI API.
   */
  public OpenAIPrefixExtractorForAuthorPage(AuthorDocumentController controller, AuthorStylesheet authorStyleSheet,
      int maxNumberOfCharsInPrompt) {
    super(controller, authorStyleSheet);
    this.maxNumberOfCharsInPrompt = maxNumberOfCharsInPrompt;
  }

  @Override
  public String computePrefix(int offset) throws BadLocationException {
    // Uses the character cap given at construction.
    return computePrefix(offset, maxNumberOfCharsInPrompt);
  }

  @Override
  public String computePrefix(int offset, int maxNumberOfChars) throws BadLocationException {

    // Possible start offset.
    int startOffset = offset - maxNumberOfChars;
    // Near the document start the window is clamped. For example, offset 300 with a cap of 10,000
    // reads from 0 to 300.
    if (startOffset < 0) {
      startOffset = 0;
    }

    String text = getTextWithNewlinesBetweenBlocks(startOffset, offset);

    // Drops a leading word fragment cut by the window, for example "lo World" becomes "World".
    // This is skipped when the window starts at 0.
    if (startOffset > 0) {
      text = fromFirstPunctuationOrSpace(text);
    }

    logger.debug("Prefix: {}", text);
    return text;
  }

  /**
   * Returns the text starting at its first uppercase letter, or right after its
   * first character that is not a letter or digit, whichever comes first.
   * 
   * @param text The text.
   * 
   * @return The substring of the text, or the text itself when no such character exists.
   */
  static String fromFirstPunctuationOrSpace(String text) {
    String ret = text;
    int length = text.length();
    boolean end = false;
    // Stops at the first match. An uppercase letter is kept, while any other non-alphanumeric
    // character is dropped. An empty text, or one with only lowercase letters and digits, is
    // returned unchanged.
    for (int i = 0; i < length && !end; i++) {
      char ch = text.charAt(i);
      if (Character.isUpperCase(ch)) {
        ret = text.substring(i, length);
        end = true;
      } else if (!Character.isLetterOrDigit(ch)) {
        ret = text.substring(i + 1, length);
        end = true;
      }
    }
    return ret;
  }
}
