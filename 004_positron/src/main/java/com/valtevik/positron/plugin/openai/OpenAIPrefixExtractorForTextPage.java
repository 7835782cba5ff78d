package com.valtevik.positron.plugin.openai;

import com.valtevik.positron.plugin.PrefixExtractorForTextPage;

import javax.swing.text.Document;

/**
 * Prefix extractor for text documents with AI completions.
 */
public class OpenAIPrefixExtractorForTextPage extends PrefixExtractorForTextPage {
	/**
	 * Constructor.
	 * 
	 * @param document The text document that will be queried for the prompt.
	 */
	public OpenAIPrefixExtractorForTextPage(Document document) {
		// Cap = 3 × 1500 = 4,500 characters: the prompt's token limit converted at the estimated
		// characters per token.
		super(document, OpenAIPrefixExtractorConstants.NUMBER_OF_CHARS_IN_TOKEN
				* OpenAIPrefixExtractorConstants.MAX_NUMBER_OF_TOKENS_IN_PROMPT);
	}
}
