package com.valtevik.positron.core.interactions;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.ecss.extensions.api.AuthorDocumentType;

/**
 * Does some pre-processing to prepare the given text content to be added into
 * document. For example, this extracts the DOCUTYPE and XML processing
 * instructions which cannot be inserted in the proper location.
 */
public class MarkupPreprocessor {

	private static final Logger logger = LoggerFactory.getLogger(MarkupPreprocessor.class);

	private static final String DOCTYPE_INTERNAL_SUBSET_MATCHER_STRING = "<!DOCTYPE([^>\\[]*?)\\[(.*?)\\](\\s*)>";
	private static final String DOCTYPE_MATCHER_STRING = "<!DOCTYPE(.*?)>";
	private static final String XML_MODEL_MATCHER_STRING = "<\\?xml-model(.*?)\\?>";
	/**
	 * Requires a space after "xml", so "<?xml-model ...?>" is not removed here and is left for
	 * extractXMLModel.
	 */
	private static final String XML_ENCODING_MATCHER_STRING = "<\\?xml (.*?)\\?>";

	public static class PreprocessedTextInfo {
		/**
		 * The text without extracted markup.
		 */
		public String processedText;
		/**
		 * A text that must be inserted in the beginning of the document.
		 */
		public String insertBeforeRoot;
		/**
		 * If != null, a document type that would go before the root element.
		 */
		public AuthorDocumentType doctype;
	}

	private MarkupPreprocessor() {
	}

	/**
	 * Apply some simple pre-processing actions.
	 * 
	 * @param text Text to pre-process.
	 * 
	 * @return The result of the pre-processing.
	 */
	public static PreprocessedTextInfo preprocessText(final String text) {
		// Create the result of the pre-processing
		PreprocessedTextInfo ti = new PreprocessedTextInfo();
		// Escapes an ampersand followed by a space, e.g. "a & b" becomes "a &amp; b". "&amp; "
		// contains no "& ", so running this twice changes nothing.
		String textForHighlight = text.replace("& ", "&amp; ");

		textForHighlight = removeXMLEncoding(textForHighlight);
		// Extract the markup outside the <root> element, one by one.
		textForHighlight = extractDOCTYPE(textForHighlight, ti);
		textForHighlight = extractXMLModel(textForHighlight, ti);
		ti.processedText = textForHighlight;
		return ti;
	}

	/**
	 * Extracts the &lt;?xml-model xmm ?&gt; from the beginning of the given text.
	 * 
	 * @param text The text to parse.
	 * @param ti   Where the extracted text goes.
	 *
	 * @return The text without the extracted markup.
	 */
	private static String extractXMLModel(String text, PreprocessedTextInfo ti) {
		// Extract the <?xml-model xmm ?> pattern
		if (text.contains("<?xml-model")) {
			// Compiled with DOTALL, so an xml-model instruction spanning lines is also
			// extracted and removed. Several matches are joined with no separator.
			Matcher matcher = Pattern.compile(XML_MODEL_MATCHER_STRING, Pattern.DOTALL).matcher(text);

			StringBuilder sb = new StringBuilder();
			while (matcher.find()) {
				sb.append(matcher.group());
			}

			text = matcher.replaceAll("");
			text = text.trim();
			ti.insertBeforeRoot = sb.toString();
		}
		return text;
	}

	/**
	 * Extracts the &lt;DOCTYPE &gt; from the beginning of the given text.
	 * 
	 * @param text The text to parse.
	 * @param ti   Where the extracted text goes.
	 * 
	 * @return The text without the extracted markup.
	 */
	public static String extractDOCTYPE(String text, PreprocessedTextInfo ti) {
		// Extract the <!DOCTYPE > declaration
		if (text.contains("<!DOCTYPE")) {
			// Try to extract the internal subset too
			String doctype = null;
			// This pattern is tried first because the simple lazy pattern stops at the first ">".
			// For "<!DOCTYPE a [<!ENTITY e 'x'>]>" it would cut right after 'x'>.
			Matcher matcher = Pattern.compile(DOCTYPE_INTERNAL_SUBSET_MATCHER_STRING, Pattern.DOTALL).matcher(text);
			if (matcher.find()) {
				// Found. Get the Matched group
				doctype = matcher.group();
				// Every match is removed, but only the first is kept as the doctype.
				text = matcher.replaceAll("");
				text = text.trim();
			} else {
				// Try with a simple find
				matcher = Pattern.compile(DOCTYPE_MATCHER_STRING, Pattern.DOTALL).matcher(text);
				if (matcher.find()) {
					doctype = matcher.group();
					text = matcher.replaceAll("");
					text = text.trim();
				}
			}

			// doctype stays null when "<!DOCTYPE" appears but neither pattern matches. In that
			// case ti.doctype is left unset.
			if (doctype != null && !doctype.isEmpty()) {
				ti.doctype = parseDoctype(doctype);
			}
		}
		return text;
	}

	/**
	 * Removes the xml processing instruction.
	 * 
	 * @param text The text to process.
	 * 
	 * @return The text without XML processing instruction.
	 */
	private static String removeXMLEncoding(String text) {
		if (text.contains("<?xml")) {
			text = text.replaceAll(XML_ENCODING_MATCHER_STRING, "");
			text = text.trim();
		}

		return text;
	}

	/**
	 * Parse DOCTYPE and generate an AuthorDocumentType object from it.
	 * 
	 * @param doctype DOCTYPE statement.
	 * 
	 * @return an AuthorDocumentType object from it.
	 */
	private static AuthorDocumentType parseDoctype(String doctype) {
		// Returns null when the tokens run out after the name. A doctype of only a name, such as
		// "<!DOCTYPE html>", gives a document type without ids.
		AuthorDocumentType dt = null;
		String name = null;
		try {
			StringTokenizer st = new StringTokenizer(doctype);
			// Skip DOCTYPE word.
			st.nextToken();
			// Extract name.
			name = st.nextToken(" \t\n\r\f>");
			if (!st.hasMoreTokens()) {
				// Name only, as in "<!DOCTYPE html>".
				return new AuthorDocumentType(name, null, null, doctype);
			}
			String systemID = null;
			String publicId = null;
			// Anything other than exactly "PUBLIC", such as "SYSTEM", takes the system-id-only
			// branch.
			boolean hasPublicId = "PUBLIC".equals(st.nextToken());
			// Passing quote delimiters switches the tokenizer for all later calls, and each
			// skipped token is the whitespace before a quote. For "-//A//B" "t.dtd" this gives
			// public id -//A//B and system id t.dtd.
			if (hasPublicId) {
				// Skip until "
				st.nextToken("\"'");
				// Tokenize until next " to obtain public id.
				publicId = st.nextToken("\"'");
				// Skip until next "
				st.nextToken("\"'");
				// Tokenize until next " to obtain system id.
				systemID = st.nextToken("\"'");
			} else {
				// Skip until "
				st.nextToken("\"'");
				// Tokenize until next " to obtain system id.
				systemID = st.nextToken("\"'");
			}

			// Create document type.
			dt = new AuthorDocumentType(name, systemID, publicId, doctype);
		} catch (NoSuchElementException ex) {
			if (logger.isDebugEnabled()) {
				logger.debug(ex.getMessage(), ex);
			}
		}

		return dt;
	}
}
