package com.valtevik.positron.plugin.util;

import java.util.regex.Pattern;

import ro.sync.document.TextUtil;

/**
 * Util class for text
 */
public class TextUtils {

  private static final String CODEBLOCK_MD_SYNTAX = "```";

  private TextUtils() {
      throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!"); //$NON-NLS-1$
  }
  
  /**
   * Filter a status message and maybe trim it if it's too long.
   * 
   * @param message The message to be filtered.
   * 
   * @return The trimmed text or an empty string if the message is <code>null</code>.
   */
  public static String filterMessageStatusText(String message) {
    // Null turns into an empty string. The text is then cut with a limit of 50 at word bounds, and
    // its whitespace collapsed.
    if (message == null) {
      message = ""; //$NON-NLS-1$
    }

    // Trim message
    String text = TextUtil.getSomeTextConsideringWordBounds(message, 50);
    // Collapse line endings and whitespace.
    text = TextUtil.normalizeAndCollapseWhitespace(text);

    return text;
  }
  
  /**
   * Check if a text is null or is empty
   * 
   * @param text the text to be checked
   * 
   * @return <code>true</code> if text is <code>null</code> or is an empty string.
   */
  public static boolean isNullOrEmpty(String text) {
    return text == null || text.isEmpty();
  }

  /**
   * Removes the Markdown code block markers from a content wrapped in a code block.
   * 
   * @param originalContent The content.
   * 
   * @return The content without the code block markers, or the original content.
   */
  public static String filterMdCodeblockSyntax(String originalContent) {

    if (originalContent != null && isMarkdownCodeblock(originalContent)) {

      try {
        // Deletes, from each line starting with ``` , everything up to the first '<' or the end of
        // that line, together with its line break, so "```xml\n<p/>\n```" becomes "<p/>\n".
        return Pattern.compile("^```[^<\\r\\n]*(\\r?\\n)?", Pattern.MULTILINE).matcher(originalContent).replaceAll("");
      } catch (IllegalArgumentException e) {
        return originalContent;
      }
    }
    return originalContent;
  }

  private static boolean isMarkdownCodeblock(String content) {
    // Both ends must carry the fence; a lone "```" qualifies because it both starts and ends with
    // it.
    return content.startsWith(CODEBLOCK_MD_SYNTAX) && content.endsWith(CODEBLOCK_MD_SYNTAX);
  }
}
