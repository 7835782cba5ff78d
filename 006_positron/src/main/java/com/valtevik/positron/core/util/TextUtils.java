package com.valtevik.positron.core.util;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.document.TextUtil;

/**
 * Text utils
 *
 */
public class TextUtils {
  /**
   * Logger.
   */
  private static final Logger logger = LoggerFactory.getLogger(TextUtils.class.getName()); 
  
  /**
   * Markdown codeblock syntax.
   */
  private static final String CODEBLOCK_MD_SYNTAX = "```";
	
	/**
	 * Private constructor.
	 */
	private TextUtils() {
		throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
	}
	
  /**
   * Filters the message text for displaying it in the status bar.
   * @param message
   *    Message to be filtered.
   * @return Filtered content.
   */
  public static String filterMessageStatusText(String message) {
    // A null message is shown as empty text.
    String text = message != null ? message : "";
    // Retain only a part of the message.
    text = TextUtil.getSomeTextConsideringWordBounds(text, 50);
    // Avoid displaying tabs and other distracting whitespace
    text = TextUtil.normalizeAndCollapseWhitespace(text);
    return text;
  }
  
  /**
   * Tests if a string is empty or {@code null}. 
   * 
   * @param text The text to test. 
   * @return {@code true} if text is {@code null} or is an empty string.
   */
  public static boolean isNullOrEmpty(final String text) {
    return (text == null || text.isEmpty());
  }
  
  /**
   * Filter out additional markdown codeblock syntax (```).
   * 
   * @param originalContent The content to process.
   * 
   * @return The content without the markdown codeblock syntax or the original content.
   */
  public static String filterMdCodeblockSyntax(String originalContent) {
    String toReturn = originalContent;
    
    // Fences are stripped only when the content both starts and ends with ```.
    if (originalContent != null && isMarkdownCodeblock(originalContent)) {
      try {
        // From each ``` that begins a line, everything up to the next '<' is removed, across
        // lines. For example, "```xml\n<p/>\n```" becomes "<p/>\n".
        toReturn = Pattern.compile("^" + CODEBLOCK_MD_SYNTAX + "[^<]*", Pattern.MULTILINE)
                          .matcher(originalContent).replaceAll("");
      } catch (IllegalArgumentException e) {
        // If the pattern cannot be used, the problem is logged and the original content is
        // returned.
        logger.warn(e.getMessage(), e);
      }
    }
    
    return toReturn;
  }
  
  /**
   * Checks if the processed content is a markdown codeblock.
   * 
   * @param content The content to check.
   * 
   * @return {@code true} if the content is a markdown codeblock, {@code false} otherwise
   */
  private static boolean isMarkdownCodeblock(String content) {
    return content.startsWith(CODEBLOCK_MD_SYNTAX)
           && content.endsWith(CODEBLOCK_MD_SYNTAX);
  }
}
