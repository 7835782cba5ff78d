package com.valtevik.positron.core.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.io.IOUtil;
import ro.sync.document.TextUtil;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.editor.WSEditor;

/**
 * Some text utilities.
 */
public class TextUtils {

	/**
	 * Logger.
	 */
	private static final Logger log = LoggerFactory.getLogger(TextUtils.class);
	
	/**
	 * JSON keys of each change object read by mergeProposedChanges.
	 */
	private static final String LINE_END_PATCH = "line_end";
	private static final String NEW_LINES_PATCH = "new_lines";
	private static final String LINE_START_PATCH = "line_start";
	/**
	 * Logger.
	 */
	private static final Logger logger = LoggerFactory.getLogger(TextUtils.class.getName());
	
	/**
	 * The markdown code block syntax.
	 */
	private static final String CODEBLOCK_MD_SYNTAX = "```";
	 
	/**
	 * Some common patterns in a markdown content.
	 */
	private static final Pattern HEADER_PATTERN = Pattern.compile("^(\\s*)#");
	private static final Pattern OL_PATTERN = Pattern.compile("^(\\s*)(\\d*)(\\s*)\\.");
	private static final Pattern UL_PATTERN = Pattern.compile("^(\\s*)\\-");
	private static final Pattern BLOCK_QUOTE = Pattern.compile("^(\\s*)\\>");
	private static final Pattern BLOCK_SPACES_QUOTE = Pattern.compile("^ {4}");
	
	private static final List<String> POSSIBLE_MARKDOWN_SYMBOLS = Arrays.asList("`", "](", "![");
	private static final List<Pattern> POSSIBLE_MARKDOWN_PATTERNS = Arrays.asList(HEADER_PATTERN, OL_PATTERN, UL_PATTERN, BLOCK_QUOTE, BLOCK_SPACES_QUOTE);
	
	
	/** 
	 * The thinking tags mappings.
	 */
	private static final Map<String, String> THINKING_TAG_MAPPINGS = new HashMap<>();
	static {
		// HashMap iteration order is unspecified, so the tag pairs are not checked in a fixed
		// order.
		THINKING_TAG_MAPPINGS.put("<think>", "</think>");
		THINKING_TAG_MAPPINGS.put("<thinking>", "</thinking>");
	}
	
	/**
	 * Shared by all merges. It is only used for reading.
	 */
	private static ObjectMapper mapper = new ObjectMapper();
	
	
	/**
	 * Private constructor.
	 */
	private TextUtils() {
	    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
	}

	/**
	 * Gets a correctly formatted and normalized status message.
	 * 
	 * @param message The message to filter.
	 * 
	 * @return A status message.
	 */
	public static String filterMessageStatusText( String message ) {
		// In case of null.
		if(message == null) {
			// Null is treated as an empty message so the calls below always get a string.
			message = "";
		}
		
		String text = message;
		
		// Get a some text with word bounds.
		text = TextUtil.getSomeTextConsideringWordBounds(message, 50);

		// Replace end of lines, tabs with single spaces and collapse multiple spaces.
		text = TextUtil.normalizeAndCollapseWhitespace(text);
		
		return text;
	}

	/**
	 * Is null or just has blank characters.
	 * 
	 * @param thinkingText The text to check.
	 * 
	 * @return <code>true</code> if the text is null or blank.
	 */
	public static boolean isNullOrBlank(String thinkingText) {
		return thinkingText == null || thinkingText.isBlank();
	}
	
	/**
	 * The given content if from markdown, the insertion content is extracted. If not just return the content.
	 * 
	 * @param content The source content.
	 * 
	 * @return The insertion content, valid for XML insertion.
	 */
	public static String extractInsertionContentFromResponse(String content) {
		if(content != null) {
			// Remove thinking info.
			content = removeThinkingInfo(content);
			
			// Unwrap the markdown content.
			content = unwrapMarkdownCodeBlocks(content);
			
		}
		return content;
	}

	/**
	 * Get the code from the markdown blocks. If NO markdown code blocks found, the original content is returned.
	 * 
	 * @param originalContent The original content.
	 * 
	 * @return The markdown code blocks from the content or the original content if no markdown code block found.
	 */
	private static String unwrapMarkdownCodeBlocks(String originalContent) {
		StringBuilder extractedCode = new StringBuilder();
		if(originalContent != null) {
			int firstMarkIndex = -1;
      int secondMarkIndex = - 1;
      int currentOffset = 0;
      // Loop until no more markdown code blocks.
      do {
      	firstMarkIndex = originalContent.indexOf(CODEBLOCK_MD_SYNTAX, currentOffset);

      	if(firstMarkIndex != -1) {
      		// Find the closing mark. For a true markdown block, the closing mark should always be found..
  	    	secondMarkIndex = originalContent.indexOf(CODEBLOCK_MD_SYNTAX, firstMarkIndex + CODEBLOCK_MD_SYNTAX.length());
  	    	if(secondMarkIndex != -1) {
  	    		// Find a NL or position after the start marker if no more text.
    	    	int firstMarkEOLIndex = originalContent.indexOf('\n', firstMarkIndex);
    	    	if (firstMarkEOLIndex != -1) {
							firstMarkEOLIndex++;
						} else {
							firstMarkEOLIndex = firstMarkIndex + CODEBLOCK_MD_SYNTAX.length();
						}

    	    	if(firstMarkEOLIndex != -1 && firstMarkEOLIndex < secondMarkIndex) {
    	    		// Append code between the backtick marks.
    	    		extractedCode.append(originalContent.substring(firstMarkEOLIndex, secondMarkIndex));
    	    	} 
  	    	}  
      	}
      	currentOffset = secondMarkIndex + CODEBLOCK_MD_SYNTAX.length();
      } while(firstMarkIndex != -1 && secondMarkIndex != -1);
		}
		
		return extractedCode.length() == 0 ? originalContent : extractedCode.toString();
	}
	
	/**
	 * Remove the thinking info from the content.
	 * 
	 * @param content The content.
	 * 
	 * @return The content without any thinking info.
	 */
	private static String removeThinkingInfo(String content) {
		// Look for any thinking tag and remove the content.
		Iterator<Map.Entry<String, String>> thinkTagsIter = THINKING_TAG_MAPPINGS.entrySet().iterator();
		while(thinkTagsIter.hasNext()) {
			Map.Entry<String, String> tags = thinkTagsIter.next();
			
			// Found a thinking block.
			int tIndex = content.indexOf(tags.getKey());
			if(tIndex != -1) {
				// The closing tag is searched from the start of the content and only counts if it
				// comes after the opening tag. Only the first block of each tag pair is removed,
				// and the result is trimmed only when a removal happens.
				int tEndIndex = content.indexOf(tags.getValue());
				if(tEndIndex != -1 && tEndIndex > tIndex) {
					content = content.substring(0, tIndex) + content.substring( tEndIndex + tags.getValue().length());
					content = content.trim();
				}
			}
		}
		
		return content;
	}
	
	/**
	 * Checks if char ch is an splittable character (is not in the nonSplittableChars array).
	 * 
	 * @param ch The char to test.
	 * @param nonSplittableChars The characters composing the set of non splittable characters.
	 *  
	 * @return
	 * 		<code>true</code> if char ch is an splittable character.
	 */
	private static boolean isSplittableChar(char ch, char[] nonSplittableChars){
		boolean isSplittable = true;
		// A null array makes every character splittable.
		if(nonSplittableChars != null) {
			for (int i = 0; i < nonSplittableChars.length; i++) {
				if  (ch == nonSplittableChars[i]){
					isSplittable = false;
					break;
				}
				isSplittable = true;
			}
		} else {
			isSplittable = true;
		}
		return isSplittable;
	}
	
	/**
	 * Splits the given text in lines with at most maxColumnsNumber characters.<br>
	 * <br>
	 * The resulting line breaks use the platform line separator.
	 * 
	 * @param text The text to split.
	 * @param maxColumnsNumber The maximum allowed number of columns.
	 * @param nonSplittableChars The array of non splittable character. Can be null.
	 * @param trimText <code>true</code> to remove any leading or trailing withspaces.
	 * 
	 * @return The split text.
	 */  				
	public static String getSplittedText(
			String text, 
			int maxColumnsNumber,
			char[] nonSplittableChars,  
			boolean trimText){
		String toReturn = null;
		if (text != null){
						
			int lineIndex = 0;
			int lastSpaceOrNonAlphaIndex = -1;
			char lastSpaceOrNonAlpaha = 0;
			final int len;
			final StringBuilder buffer;
			
			if(trimText){
				text = text.trim();
			}
			
			len = text.length();
			buffer = new StringBuilder();
			
			for (int i = 0; i < len; i++) {
				final char ch = text.charAt(i);
				if (logger.isDebugEnabled()) {
					logger.debug("Char: {}",ch);
				}	
				// A break candidate is whitespace, or a non-alphanumeric character not listed in
				// nonSplittableChars. It is recorded before the wrap check, so the current
				// character can be the candidate.
				if (Character.isWhitespace(ch) || (!Character.isLetterOrDigit(ch) && isSplittableChar(ch, nonSplittableChars))) {
				  lastSpaceOrNonAlphaIndex = lineIndex;
				  lastSpaceOrNonAlpaha = ch;
				  if (logger.isDebugEnabled()) {
					  logger.debug("Storing the space index: {}",lastSpaceOrNonAlpaha);
				  }
				}
				
				if (ch == '\n') {
					// A line break at column 0 is not copied. A "\r\n" or "\n\r" pair counts as
					// one break, and a lone '\r' becomes '\n'.
					if(lineIndex > 0) {
						lineIndex = -1;
						lastSpaceOrNonAlphaIndex = -1;
						if(i + 1 < len && text.charAt(i + 1) == '\r'){
							i++;
						}			
						buffer.append(ch);
					} 
				} else if (ch == '\r') {
					if(lineIndex > 0) {
						lineIndex = -1; 
						lastSpaceOrNonAlphaIndex = -1;
						if(i + 1 < len && text.charAt(i + 1) == '\n'){
							i++;
						}			
						buffer.append('\n');
					} 
				} else if (lineIndex == maxColumnsNumber - 1) {
					if(lastSpaceOrNonAlphaIndex == lineIndex) {
						// Last space at the end of a line. Avoid adding 2 new line to the end of a line.
						if (logger.isDebugEnabled()) {
						  logger.debug("Last space at the end of a line.");
						}
						if(!Character.isWhitespace(lastSpaceOrNonAlpaha)){
							buffer.append(ch);
						}			
						lineIndex = -1;
						lastSpaceOrNonAlphaIndex = -1;
						buffer.append('\n');
					} else if(lastSpaceOrNonAlphaIndex > 0 || (lastSpaceOrNonAlphaIndex == 0 && Character.isWhitespace(lastSpaceOrNonAlpaha))) {
						if (logger.isDebugEnabled()) {
						  logger.debug("The last space index: {}",lastSpaceOrNonAlphaIndex);
						}
						// The buffer holds columns 0..maxColumnsNumber-2 of the current line, so
						// the candidate sits at buffer.length() - lineIndex. With 10 columns and a
						// space at column 5, the space becomes '\n' and columns 6-8 plus the
						// current character start the new line.
						lineIndex = maxColumnsNumber - lastSpaceOrNonAlphaIndex - 1;
						if (logger.isDebugEnabled()) {
						  logger.debug("The line index: {}",lineIndex);
						  logger.debug("The char at line index: {}",buffer.charAt(buffer.length() - lineIndex));
						}
						lastSpaceOrNonAlphaIndex = -1;
						if(Character.isWhitespace(lastSpaceOrNonAlpaha)){
							buffer.setCharAt(buffer.length() - lineIndex,
									 		 '\n');
						}else{
							// Non-whitespace candidates are kept and '\n' is inserted before them,
							// so they begin the new line.
							buffer.insert(buffer.length() - lineIndex,
				 						  '\n');
							// The kept candidate adds one column to the new line.
							lineIndex++;
						}			
						buffer.append(ch);
						lineIndex--;
						
					} else {
						if (logger.isDebugEnabled()) {
						  logger.debug("No space in line.");
						}
						// No candidate on the line: hard break after the character at column
						// maxColumnsNumber-1, giving lines of exactly maxColumnsNumber characters.
						lineIndex = -1;
						lastSpaceOrNonAlphaIndex = -1;
						buffer.append(ch);
						buffer.append('\n');
					}
				
				} else {
					buffer.append(ch);
				}
				lineIndex++;
				if (logger.isDebugEnabled()) {
					logger.debug("LineIndex: {} Buf: {}", lineIndex
				              , buffer);
				}
			}
		
			// Every '\n' is converted to the platform separator only after wrapping, so the column
			// arithmetic above sees single-character breaks.
			String lineSep = System.getProperty("line.separator");
			if(lineSep != null) {
			  int nlIndex = buffer.indexOf("\n");
			  while(nlIndex != -1) {
			    buffer.replace(nlIndex, nlIndex+1, lineSep);
			    if((nlIndex + lineSep.length()) < buffer.length()) {
			      nlIndex = buffer.indexOf("\n", nlIndex + lineSep.length());
			    } else {
			      break;
			    }
			  }
			
			}
			
			toReturn = buffer.toString();
		}
		return toReturn;
	}
	
	/**
	 * Remove any markup from a given text.
	 * 
	 * @param text The given text.
	 * 
	 * @return The text without any markup.
	 */
	public static String removeMarkup(String text) {
		// The reluctant match removes each tag separately. '.' does not match line ends, so a tag
		// spanning lines is kept. The text must not be null.
		return text.replaceAll("\\<.*?\\>", "");
	}
	
	/**
	 * Detect the type of given text.
	 * 
	 * @param text The given text.
	 * 
	 * @return The detected content type.
	 */
	public static String getDetectedContentType(String text) {
		String detectedCT = null;
		
		// Only the first non-blank character decides HTML or JSON, so any content starting with
		// '<' is reported as HTML. Plain text yields null. The text must not be null.
		String trimmedText = text.trim();
		if(trimmedText.startsWith("<")) {
			detectedCT = "text/html";
		} else if(trimmedText.startsWith("{") || trimmedText.startsWith("[")) {
			detectedCT = "text/json";
		} else {
			// It might be plain text or MD text.
			boolean possibleMD = false;
			// Small optimization.
			if(POSSIBLE_MARKDOWN_SYMBOLS.stream().anyMatch(text::contains)) {
				possibleMD = true;
			} else {
				// Check if text is just plain text.
				// Get the lines.
				String[] lines = text.split("\n");
				for(String line : lines) {
					// Match any pattern.
					if(POSSIBLE_MARKDOWN_PATTERNS.stream().anyMatch( p -> p.matcher(line).find())) {
						// Some MD text found.
						possibleMD = true;
						break;
					}
				}
			}
			
			if(possibleMD) {
				detectedCT = "text/markdown";
			}
		}
		
		
		return detectedCT;
	}
	
	/**
	 * Add line numbering.
	 * 
	 * @param content The content.
	 * 
	 * @return The content with line numbering.
	 */
	public static String addLineNumbering(String content) {
		BufferedReader br = new BufferedReader(new StringReader(content));
		int lineCounter = 0;
	    String line = null;
	    StringBuilder contentWithLines = new StringBuilder();
	    try {
			while ((line = br.readLine()) != null) {
			    lineCounter ++;
			    // Each line gets the form "1:text" and always ends with "\n". Empty content gives
			    // an empty string.
			    contentWithLines.append(lineCounter).append(":").append(line).append("\n");
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			return content;
		}
	    
	    return contentWithLines.toString();
	}
	
	
	/**
	 * Merge the new changes in the current editor content.
	 * 
	 * @param proposedChanges The new content and line information.
	 * 
	 * @return The content after merge.
	 */
	public static String mergeProposedChangesInCurrentEditor(String proposedChanges) {
		if(PluginWorkspaceProvider.getPluginWorkspace() != null){
			try {
				WSEditor editor = PluginWorkspaceProvider.getPluginWorkspace().getCurrentEditorAccess(PluginWorkspace.MAIN_EDITING_AREA);
				if(editor == null) {
					return null;
				}
				
				// The proposed changes go through the same cleanup as insertions, so fenced or
				// thinking-wrapped JSON still parses. Returns null when there is no workspace or
				// editor, or when reading or merging fails.
				return mergeProposedChanges(IOUtil.read(editor.createContentReader()).toString(), TextUtils.extractInsertionContentFromResponse(proposedChanges));
			} catch (IOException e) {
				log.error(e.getMessage(), e);
				return null;
			}
	    }
		
		return null;
	}
	
	/**
	 * Merge the new changes in the given content.
	 * 
	 * @param content The initial content.
	 * @param proposedChanges The proposed content as a JSON array of operations:
	 * [
		  {
		  
		    "line_start": 41,
		    "new_lines": "The LLM might make errors when providing the old line number. If, for security reasons, this value does not match the previous one within your response, the actions will not be executed.",
		    "line_end": 44
		  },
		  {
		    "line_start": 46,
		    "new_lines": "The content of the line to replace. If the line contains newline characters, it is not necessary to pass them in the old content. Make sure that this line coincides with the line number from which you want to start replacing.",
		    "line_end": 47
		  },
		  ...
		]
		
		In this case the LLM works on a document with line numbering annotation. We need to work on the original content to make the merge in a stable manner.
	 * 
	 * @return The content after merge.
	 */
	public static String mergeProposedChanges(String content, String proposedChanges) {
		// Line numbers in the changes are 1-based and refer to the content as given, not to a
		// numbered copy. For example, with five lines and {line_start: 2, line_end: 4, new_lines:
		// "X"}, the result is line 1, X, line 5, each followed by "\n". Any parse failure or a
		// value of the wrong type returns null.
		try {
			StringBuilder mergedContent = new StringBuilder();
			
			// Parse the changes.
			List<Map> changes = mapper.readValue(new StringReader(proposedChanges), List.class);

			// Use a cache for keeping lines.
			Map<Integer, String> cache = new HashMap();
			// Map each affected line to its replacement, null for removed lines.
			for(Map change : changes) {
				if(change.containsKey(LINE_START_PATCH)) {
					int lineStart = (Integer) change.get(LINE_START_PATCH);
					
					// A missing or null new_lines also maps line_start to null, so that line is
					// removed rather than replaced.
					String text = (String)change.get(NEW_LINES_PATCH);
					cache.put(lineStart, text);
					
					// Without line_end only line_start is replaced. Lines after line_start up to
					// line_end inclusive are mapped to null and dropped. When changes overlap, the
					// one listed later wins.
					if(change.containsKey(LINE_END_PATCH)) {
						int lineEnd = (Integer) change.get(LINE_END_PATCH);
						
						for(int i = lineStart + 1; i < lineEnd + 1; i++) {
							cache.put(i, null);
						}
					}
				}
			}

			// Go over the original lines and apply the changes.
		    BufferedReader br = new BufferedReader(new StringReader(content));
			int lc = 0;
		    String line = null;
			while ((line = br.readLine()) != null) {
				lc++;
				if(cache.containsKey(lc)) {
					// Replace this line.
					String replacementLine = cache.get(lc);
					if(replacementLine != null) {
						// The replacement is written as is, so embedded newlines add lines. Change
						// entries for numbers past the last line have no effect.
						mergedContent.append(replacementLine);
					} else {
						// In case of null, do not add to the buffer.
						continue;
					}
				} else {
					mergedContent.append(line);
				}
				mergedContent.append("\n");
			}

			return mergedContent.toString();
		} catch (Exception e) {
			// Failed to make the merge.
			return null;
		}
	}

	/**
	 * Tests if a string is empty or {@code null}.
	 * 
	 * @param text The text to test.
	 * @return {@code true} if text is {@code null} or is an empty string.
	 */
	public static boolean isNullOrEmpty(final String text) {
		return text == null || text.isEmpty();
	}

	/**
	 * Filter out additional markdown codeblock syntax (```). Fences are stripped only when the
	 * content both starts and ends with ```: from each ``` that begins a line, everything up to the
	 * next '<' or the end of that line is removed, together with its line break. For example,
	 * "```xml\n<p/>\n```" becomes "<p/>\n".
	 * 
	 * @param originalContent The content to process.
	 * 
	 * @return The content without the markdown codeblock syntax or the original content.
	 */
	public static String filterMdCodeblockSyntax(String originalContent) {
		String toReturn = originalContent;
		if (originalContent != null && originalContent.startsWith("```") && originalContent.endsWith("```")) {
			toReturn = Pattern.compile("^```[^<\\r\\n]*(\\r?\\n)?", Pattern.MULTILINE).matcher(originalContent).replaceAll("");
		}
		return toReturn;
	}
}
