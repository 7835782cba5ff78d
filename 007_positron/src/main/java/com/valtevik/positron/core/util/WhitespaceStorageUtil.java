/*
 * Builds, loads and saves the set of characters treated as whitespace, held as Whitespace entries
 * ordered by character code. getWSFromOptions seeds the fixed default table through
 * initDefaultWhitespaces, then sets each entry's whitespace flag from a stored list of hex values,
 * and adds custom entries from a second stored array. saveToOptions writes those same two
 * preference keys, so a list it saves is what getWSFromOptions reads back. WhitespaceRepository
 * also seeds its lookup table through initDefaultWhitespaces and WhitespaceComparator.
 */
package com.valtevik.positron.core.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import ro.sync.exml.editor.xmleditor.prettyprint.Whitespace;
import ro.sync.options.NotifyableMap;

public class WhitespaceStorageUtil {
 	/**
 	 * Orders entries by numeric code alone, so a TreeSet treats two entries with the same code as
 	 * duplicates and keeps whichever was added first.
 	 */
 	public static class WhitespaceComparator implements Comparator<Whitespace>
  {    				
    @Override
    public int compare(Whitespace ws1, Whitespace ws2)
    {
    	return ws1.getCode() - ws2.getCode();		        		
    }    				
  }
 
  /**
   * Creates a new set whit the displayed whitespaces.
   *
   * @param preferences Map to get values from preferences
   *
   * @return a new set whit the displayed whitespaces.
   * 
   */
  public static Set<Whitespace> getWSFromOptions(NotifyableMap preferences) {
		// Iteration follows code order, not insertion order: 0085 is added after 00A0 but comes
		// before it.
		Set<Whitespace> newWhitespaces = new TreeSet<Whitespace>(new WhitespaceComparator());
  	initDefaultWhitespaces(newWhitespaces);

  	// Hex values of the entries flagged as whitespace, in the form written by saveToOptions.
  	String[] wsCodes = preferences.getStringArrayProperty("editor.format.whitespace");
		// With no stored list, or an empty one, every seeded entry keeps the flags it was
		// constructed with.
		if (wsCodes != null && wsCodes.length > 0) {
			List<String> wsList = Arrays.asList(wsCodes);
			Iterator<Whitespace> iter = newWhitespaces.iterator();
			while(iter.hasNext()) {
				Whitespace whitespace = iter.next();
				// A default entry stays whitespace whatever the list holds; a non-default entry is
				// switched on only if its hex value was stored and is switched off otherwise, even
				// if it was on before.
				boolean isWhitespace = wsList.contains(whitespace.getHexaValue()) || whitespace.isDefault();
				whitespace.setIsWhitespace(isWhitespace);
			}
		}

		// Custom entries are stored as whole objects rather than as hex codes.
		Whitespace[] ws = (Whitespace[])preferences.getObjectArrayProperty("editor.format.whitespace.custom", Whitespace.class);          
  	if(ws != null && ws.length > 0) {
  		// Because the set compares by code only, a custom entry whose code matches a seeded entry
  		// is not added and the seeded entry is kept.
  		newWhitespaces.addAll(Arrays.asList(ws));
  	}
  	
	return newWhitespaces;
  }
  
  /**
   * Initialize the default whitespaces constance
   *
   * @param whitespacesSet The set where are the saved the whitespaces
   * 
   */
  public static void initDefaultWhitespaces (Set<Whitespace> whitespacesSet) {
  	// Only an empty set is seeded; a set that already holds entries, even only some of them, is
  	// left unchanged.
  	if(whitespacesSet.isEmpty()) {
			whitespacesSet.add(new Whitespace("0009", true, true, false, "CHARACTER TABULATION", "Basic Latin"));        			
			whitespacesSet.add(new Whitespace("000A", true, true, false, "LF", "Basic Latin"));        			
			whitespacesSet.add(new Whitespace("000D", true, true, false, "CR", "Basic Latin"));        	          			
			whitespacesSet.add(new Whitespace("0020", true, true, false, "SPACE", "Basic Latin"));
			
			whitespacesSet.add(new Whitespace("00A0", false, false, false, "NO-BREAK SPACE", "Latin-1 Supplement"));

			whitespacesSet.add(new Whitespace("0085", false, false, false, "NEXT LINE (NEL)", "Latin-1 Supplement"));
			
			
			whitespacesSet.add(new Whitespace("1680", false, false, false, "OGHAM SPACE MARK", "Ogham"));
			
			whitespacesSet.add(new Whitespace("180E", false, false, false, "MONGOLIAN VOWEL SEPARATOR", "Mongolian"));
			
			whitespacesSet.add(new Whitespace("2000", false, false, false, "EN Quad", "General Punctuation"));
			
			whitespacesSet.add(new Whitespace("2001", false, false, false, "EM Quad", "General Punctuation"));
			
			whitespacesSet.add(new Whitespace("2002", false, false, false, "EN SPACE", "General Punctuation"));
			
			whitespacesSet.add(new Whitespace("2003", false, false, false, "EM SPACE", "General Punctuation"));
			
			whitespacesSet.add(new Whitespace("2004", false, false, false, "THREE-PER-EM SPACE", "General Punctuation"));

			whitespacesSet.add(new Whitespace("2005", false, false, false, "FOUR-PER-EM SPACE", "General Punctuation"));

			whitespacesSet.add(new Whitespace("2006", false, false, false, "SIX-PER-EM SPACE", "General Punctuation"));

			whitespacesSet.add(new Whitespace("2007", false, false, false, "FIGURE SPACE", "General Punctuation"));

			whitespacesSet.add(new Whitespace("2008", false, false, false, "PUNCTUATION SPACE", "General Punctuation"));

			whitespacesSet.add(new Whitespace("2009", false, false, false, "THIN SPACE", "General Punctuation"));

			whitespacesSet.add(new Whitespace("200A", false, false, false, "HAIR SPACE", "General Punctuation"));

			
			whitespacesSet.add(new Whitespace("200B", false, false, false, "ZERO WIDTH SPACE", "General Punctuation"));
			

			whitespacesSet.add(new Whitespace("2028", false, false, false, "LINE SEPARATOR", "General Punctuation"));

			whitespacesSet.add(new Whitespace("2029", false, false, false, "PARAGRAPH SEPARATOR", "General Punctuation"));

			whitespacesSet.add(new Whitespace("202F", false, false, false, "NARROW NO-BREAK SPACE", "General Punctuation"));

			
			whitespacesSet.add(new Whitespace("205F", false, false, false, "MEDIUM MATHEMATICAL SPACE", "General Punctuation"));

			
			
			whitespacesSet.add(new Whitespace("3000", false, false, false, "IDEOGRAPHIC SPACE", "CJK Symbols and Punctuation"));

			
			
			whitespacesSet.add(new Whitespace("FEFF", false, false, false, "ZERO WIDTH NO-BREAK SPACE", "Arabic Presentation Forms-B"));
  	}
  }
  
  
  
  /**
   * Save the whitespaces into the options.
   * 
   * @param preferences The preferences to be used to store the whitespaces.
   * @param ws The whitespaces to be saved.
   */
  public static void saveToOptions(NotifyableMap preferences, List<Whitespace> ws) {
  	// User-defined entries go to the custom array whatever their whitespace flag, while other
  	// entries are kept only as hex values.
  	List<String> wsList = new ArrayList<String>();
  	List<Whitespace> wList = new ArrayList<Whitespace>();
    Iterator<Whitespace> iter = ws.iterator();
    while(iter.hasNext()) {
    	Whitespace whitespace = iter.next();
    	if(whitespace.isUserDefined()) {
    		wList.add(whitespace);
    	} else if(whitespace.isWhitespace()) {
    		// A non-user-defined entry that is not flagged is left out, so on reload it is
    		// whitespace only if it is a default; if no entry is written at all, the stored list
    		// is empty and getWSFromOptions keeps the constructed flags instead.
    		wsList.add(whitespace.getHexaValue());
    	}
    }
		//save current whitespaces in preferences
		preferences.setStringArrayProperty("editor.format.whitespace",
				wsList.toArray(new String[0]));
		
		//save custom whitespaces in preferences
		preferences.setObjectArrayProperty("editor.format.whitespace.custom", 
				wList.toArray(new Whitespace[0]));
  }
}
