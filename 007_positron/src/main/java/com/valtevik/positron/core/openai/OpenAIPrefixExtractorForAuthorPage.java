package com.valtevik.positron.core.openai;

import javax.swing.text.BadLocationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;

/**
 * Prefix extractor which provides the user input and context from an Oxygen Author page.
 * 
 */
public class OpenAIPrefixExtractorForAuthorPage extends PrefixExtractorForAuthorPage {
  
  /**
   * Logger for logging.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(OpenAIPrefixExtractorForAuthorPage.class.getName());
  
  /**
   * Constructor.
   * 
   * @param controller           The document controller.
   * @param authorEditorPage     The Author Page.
   */
  public OpenAIPrefixExtractorForAuthorPage(AuthorDocumentController controller, WSAuthorEditorPage authorEditorPage) {
    super(controller, authorEditorPage);
  }

  @Override
  public String computeUserInputFromDocument(int offset, int maxNumberOfChars) throws BadLocationException {
    // Clamp at the document start. With offset 30 and maxNumberOfChars 100, reading starts at 0
    // instead of -70.
    int startOffset = offset - maxNumberOfChars;
    if(startOffset < 0) {
      startOffset = 0;
    }
    
    // The end is inclusive, so offset - 1 stops just before the caret.
    String text = getTextWithNewlinesBetweenBlocks(startOffset, offset - 1);

    if(startOffset > 0) {
      text = fromFirstPunctuationOrSpace(text);
    }
    
    LOGGER.debug("Prefix: {}", text);
    
    return text;
  }

  /**
   * Drops the leading partial word: returns the text starting at the first uppercase character,
   * or right after the first character that is neither a letter nor a digit, whichever comes first.
   * 
   * @param text The text.
   * 
   * @return The trimmed text, or the whole text if no such character was found.
   */
  static String fromFirstPunctuationOrSpace(String text) {
    String ret = text;
    int length = text.length();
    boolean end = false;
    for (int i = 0; i < length && !end; i++) {
      char ch = text.charAt(i);
      // The uppercase check runs first, so a capital letter is kept as the start. "loWorld" gives
      // "World".
      if(Character.isUpperCase(ch)) {
        ret = text.substring(i, length);
        end = true;
      } else {
        // A separator itself is dropped. "lo world" gives "world". Text made only of letters and
        // digits, or empty text, is returned unchanged.
        if (!Character.isLetterOrDigit(ch)) {
          ret = text.substring(i + 1, length);
          end = true;
        }
      }
    }
    return ret;
  }
}
