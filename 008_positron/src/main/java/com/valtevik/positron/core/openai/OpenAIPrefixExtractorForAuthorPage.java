package com.valtevik.positron.core.openai;

import com.valtevik.positron.core.interactions.AuthorStylesProvider;

import javax.swing.text.BadLocationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;

/**
 * Computes the prefix for the place with the text caret.
 * 
 *
 */
public class OpenAIPrefixExtractorForAuthorPage extends PrefixExtractorForAuthorPage {
	/**
	 * Logger for logging
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(OpenAIPrefixExtractorForAuthorPage.class.getName());

	/**
	 * Constructor.
	 * 
	 * @param controller       The author document controller.
	 * @param stylesProvider   Provides information about the styles used when
	 *                         extracting the prefix.
	 * @param authorEditorPage Author editor page.
	 */
	public OpenAIPrefixExtractorForAuthorPage(AuthorDocumentController controller, AuthorStylesProvider stylesProvider,
			WSAuthorEditorPage authorEditorPage) {
		super(controller, stylesProvider, authorEditorPage);
	}

	/**
	 * Computes the user input from the document by trimming the text at white
	 * spaces.
	 * 
	 * @param offset               Offset where to extract the prefix from.
	 * @param maxNumberOfToolChars Maximum number of characters allowed.
	 * @return The prefix.
	 * @throws BadLocationException
	 */
	@Override
	public String computeUserInputFromDocument(int offset, int maxNumberOfToolChars) throws BadLocationException {
		// The window starts maxNumberOfToolChars before the caret and is clamped at 0. For
		// example, offset 30 with a maximum of 100 starts at 0.
		int begPrefixOffset = offset - maxNumberOfToolChars;
		if(begPrefixOffset < 0) {
		  begPrefixOffset = 0;
		}
		// The range ends at offset - 1, the position just before the caret offset.
		String text = getTextWithNewlinesBetweenBlocks(begPrefixOffset, offset - 1);
		// The window start can fall inside a word, so text before the first separator or uppercase
		// letter is dropped, unless the window starts at 0.
		if(begPrefixOffset > 0) {
		  text = fromFirstPunctuationOrSpace(text);
		}
		LOGGER.debug("Prefix: {}", text);
		return text;
	}

	/**
	 * Cuts the text so that it starts at the first uppercase letter or right after
	 * the first character that is neither a letter nor a digit.
	 * 
	 * @param text The text.
	 * @return The cut text, or the whole text if no such character is found.
	 */
	 static String fromFirstPunctuationOrSpace(String text) {
	    String ret = text;
	   int length = text.length();
	   boolean end = false;
	   // For example, "ord. Next" gives " Next", "Next" gives "Next", "abc" is kept whole, and an
	   // empty string stays empty.
	   for (int i = 0; i < length && !end; i++) {
	      char ch = text.charAt(i);
	      if(Character.isUpperCase(ch)) {
	        ret = text.substring(i, length);
	        end = true;
	      } else if(!Character.isLetterOrDigit(ch)) {
	        // The separator itself is removed, so "ab cd" becomes "cd".
	        ret = text.substring(i + 1, length);
	        end = true;
	      }
	    }
	   
    return ret;
  }
}
