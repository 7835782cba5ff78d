package com.valtevik.positron.core.interactions.authorpage;

import javax.swing.text.BadLocationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;

/**
 * Infer the prefix used to predict the text completion, when the author page of Oxygen is used
 *
 * @see PrefixExtractorForAuthorPage
 */
public class OpenAIPrefixExtractorForAuthorPage extends PrefixExtractorForAuthorPage {
  private static final Logger LOGGER = LoggerFactory.getLogger(OpenAIPrefixExtractorForAuthorPage.class.getName());

  public OpenAIPrefixExtractorForAuthorPage(AuthorDocumentController authorDocumentController,
                                            WSAuthorEditorPage authorEditorPage) {
    super(authorDocumentController, authorEditorPage);
  }

  /**
   * Takes at most maxBackwardNumberOfCharacters before the caret, then, when that cut the text,
   * drops everything up to the first word break or capital letter.
   */
  @Override
  public String computeUserInputFromDocument(int caretOffset, int maxBackwardNumberOfCharacters) throws BadLocationException {
    // Move backward by the maximum number of characters, but remember not to go into the negative
    int currentOffset = caretOffset - maxBackwardNumberOfCharacters;
    // Clamps at the document start. A caret at 10 with a maximum of 50 starts at 0.
    if (currentOffset < 0) {
      currentOffset = 0;
    }

    String result = getTextWithNewlinesBetweenBlocks(currentOffset, caretOffset - 1);
    if (currentOffset > 0) {
      result = fromFirstPunctuationOrSpace(result);
    }

    LOGGER.debug("Prefix: {}", result);

    return result;
  }

  /**
   * Gets the text starting from the first capital letter (inclusive) or from after the first
   * character that is neither a letter nor a digit, whichever comes first.
   *
   * @param inputWithoutSelection The text to process.
   * @return The trimmed text, or the whole text if no such character is found.
   */
  static String fromFirstPunctuationOrSpace(String inputWithoutSelection) {
    String result = inputWithoutSelection;
    int size = inputWithoutSelection.length();
    boolean found = false;
    // Stops at the first hit. "the Quick" gives "Quick", "abc, Def" gives " Def" and "helloWorld"
    // gives "World". With no hit, including empty input, the input is returned unchanged.
    for (int i = 0; i < size && !found; i++) {
      char charAt = inputWithoutSelection.charAt(i);
      if (Character.isUpperCase(charAt)) {
        // We found a capital letter
        result = inputWithoutSelection.substring(i, size);
        found = true;
      } else if (!Character.isLetterOrDigit(charAt)) {
        // The first punctuation has been found
        result = inputWithoutSelection.substring(i + 1, size);
        found = true;
      }
    }
    return result;
  }

}
