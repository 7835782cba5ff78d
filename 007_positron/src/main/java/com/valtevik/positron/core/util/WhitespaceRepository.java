package com.valtevik.positron.core.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import ro.sync.exml.editor.xmleditor.prettyprint.Whitespace;

/**
 * Holds the information about the existing whitespaces.
 *
 */
public class WhitespaceRepository{
  /**
   * Indexed by char value, so every char has a row; columns hold the whitespace, default and
   * user-defined flags, in that order.
   */
  private static boolean[][] wsChars = new boolean[65536][3];
  private static volatile boolean initialized = false;
  
  private static synchronized void initWhitespaces() {
    if(initialized) {
      return;
    }
    // Ordered by code, so the table gets at most one entry per char.
    Set<Whitespace> whitespaces = new TreeSet<Whitespace>(new WhitespaceStorageUtil.WhitespaceComparator());
    if(whitespaces.isEmpty()) {
      WhitespaceStorageUtil.initDefaultWhitespaces(whitespaces);
      syncWhitespacesArray(whitespaces);
    }
    initialized = true;
  }
  
  /**
   * Synchronize the internal storage with the given input whitespace map.
   * 
   * @param whitespacesSet The new whitespaces set.
   */
  private static void syncWhitespacesArray(Set<Whitespace> whitespacesSet) {
  	//reinitialize wsChars
  	for(int i=0; i<wsChars.length; i++) {
  		Arrays.fill(wsChars[i], false);
  	}
		Iterator<Whitespace> iter = whitespacesSet.iterator();    		
		while(iter.hasNext()) {
			Whitespace whitespace = iter.next();
			// A code outside 0 to 65535 throws ArrayIndexOutOfBoundsException here.
			wsChars[whitespace.getCode()][0] = whitespace.isWhitespace();
			wsChars[whitespace.getCode()][1] = whitespace.isDefault();
			wsChars[whitespace.getCode()][2] = whitespace.isUserDefined();
			
		}	
  }
  
  /**
   * Trim the string by eliminating the default whitespaces:
   * 0009 character tabulation
   * 000A LF
   * 000D CR
   * 0020 space
   * and the ideographic space from start and end of string
   * 
   * @see String#trim()
   */
  public static String trim(String in) {
		    int len = in.length();
		    int st = 0;
        int off = 0;
		    char[] val = in.toCharArray();

        // If every char is whitespace, st reaches len and the second loop never runs, giving an
        // empty string. For "  ab " st is 2, len is 4 and "ab" is returned. A null input throws at
        // in.length().
        while ((st < len) && isWhitespaceOrIdeographicSpace(val[off + st])) {
            st++;
        }
		    while ((st < len) && isWhitespaceOrIdeographicSpace(val[len - 1])) {
			      len--;
		    }
        in = ((st > 0) || (len < in.length())) ? in.substring(st, len): in;
        return in;
  }
  	  
  
	public static boolean isWhitespaceOrIdeographicSpace(char c) {
    // U+3000 is tested directly because the default table leaves it unflagged.
    return isWhitespace(c) || (c == '\u3000');
  }

  public static boolean isWhitespace(char c) {
  	// Built on first query from the defaults only, not from the preferences.
  	if(!initialized) {
  		initWhitespaces();
  	}
    return wsChars[c][0];
  }
  
  public static boolean isDefault(char c) {
  	if(!initialized) {
  		initWhitespaces();
  	}
    return wsChars[c][1];
  }
  
  public static boolean isUserDefined(char c) {
  	if(!initialized) {
  		initWhitespaces();
  	}
    return wsChars[c][2];
  }
}
