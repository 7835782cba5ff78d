/*
 * A subclass of PrefixExtractorForTextPage that only passes the text document to its superclass
 * and adds no behavior of its own.
 */
package com.valtevik.positron.plugin.openai;

import com.valtevik.positron.plugin.PrefixExtractorForTextPage;

import javax.swing.text.Document;

public class OpenAIPrefixExtractorForTextPage extends PrefixExtractorForTextPage {

	/**
	 * Constructor.
	 * 
	 * @param document Document.
	 */
	public OpenAIPrefixExtractorForTextPage(Document document) {
		super(document);
	}
}
