package com.valtevik.positron.core.aiignore;

/**
 * Regexp utilities.
 */
public class RegExpUtil {

  /**
   * Convert a wildcard to a regexp.
   * 
   * @param expression The wildcard.
   * 
   * @param forPaths Generate the regex for path matching. When true '/' is inserted
   *               into the pattern. When false '\' is inserted instead.
   * 
   * @return The regexp.
   */
  public static String convertWildcardToRegexp(String expression,
      boolean forPaths) {
    StringBuilder buff = new StringBuilder();
    int len = expression.length();
    for (int i = 0; i < len; i++) {
      char ch = expression.charAt(i);
      switch (ch) {
      // Each character maps independently. For example, "*.xml" becomes "(.*?)\.xml", and "a?b"
      // becomes "a.b".
      case '*':
      	// Make the replacement lazy
        buff.append("(.*?)");
        break;
      case '?':
        buff.append(".");
        break;
      case '.':
        buff.append("\\.");
        break;
      case '\\':
        // For paths, a backslash becomes '/' so Windows-style rules match URL paths. Otherwise it
        // is kept and escapes the next character in the regex.
        if(forPaths) {
        	buff.append("/");
        } else {
        	buff.append(ch);
        }
        break;
      // Other escaped chars: ( ), [ ], #, &, +, @
      case '(':
      	buff.append("\\(");
        break;     
      case ')':
        buff.append("\\)");
        break; 
      case '[':
        buff.append("\\[");
        break;
      case ']':
        buff.append("\\]");
        break;
      case '#':
        buff.append("\\#");
        break;
      case '&':
        buff.append("\\&");
        break;
      case '+':
        buff.append("\\+");
        break;
      case '@':
        buff.append("\\@");
        break;        
      default:
        // Characters without a case pass through unchanged, including other regex metacharacters.
        buff.append(ch);
      }
    }
    return buff.toString();
  }
}
