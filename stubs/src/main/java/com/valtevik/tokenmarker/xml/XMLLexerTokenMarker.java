/* Stand-in for the host editor's XML token marker: splits XML text into text (0), comment (1) and markup (2) tokens, ended by a 127 token. */
package com.valtevik.tokenmarker.xml;

import java.util.ArrayList;
import java.util.List;

import ro.sync.syntaxhighlight.marker.Token;

public class XMLLexerTokenMarker {
  private static final int TEXT = 0;
  private static final int COMMENT = 1;
  private static final int MARKUP = 2;
  private static final int END = 127;

  // Lexer states at the end of a line.
  private static final int IN_TEXT = 0;
  private static final int IN_COMMENT = 1;
  private static final int IN_TAG = 2;
  private static final int IN_TAG_DOUBLE_QUOTE = 3;
  private static final int IN_TAG_SINGLE_QUOTE = 4;
  private static final int IN_CDATA = 5;
  private static final int IN_PI = 6;

  /**
   * The state at the end of each line, so a line continues the construct the previous one left open.
   */
  private final List<Integer> lineEndStates = new ArrayList<>();

  /**
   * Registers new lines.
   *
   * @param index The index of the first new line.
   * @param lines How many lines.
   */
  public void insertLines(int index, int lines) {
    for (int i = 0; i < lines; i++) {
      lineEndStates.add(index, IN_TEXT);
    }
  }

  /**
   * Tokenizes a line.
   *
   * @param line      The text of the line.
   * @param lineIndex The index of the line, registered with {@link #insertLines(int, int)}.
   *
   * @return The first token; the tokens are linked and end with a token of id 127.
   */
  public Token markTokens(String line, int lineIndex) {
    int state = lineIndex > 0 && lineIndex - 1 < lineEndStates.size() ? lineEndStates.get(lineIndex - 1) : IN_TEXT;
    Token head = new Token(END, 0, 0);
    Token last = head;
    int pos = 0;
    int length = line.length();
    while (pos < length) {
      int start = pos;
      int id = MARKUP;
      if (state == IN_COMMENT) {
        // The comment body and the closing delimiter are separate tokens.
        id = COMMENT;
        if (line.startsWith("-->", pos)) {
          pos += 3;
          state = IN_TEXT;
        } else {
          pos = indexOrEnd(line, "-->", pos);
        }
      } else if (state == IN_TEXT && line.startsWith("<!--", pos)) {
        id = COMMENT;
        pos += 4;
        state = IN_COMMENT;
      } else if (state == IN_TEXT && line.charAt(pos) != '<') {
        id = TEXT;
        pos = indexOrEnd(line, "<", pos);
      } else {
        if (state == IN_TEXT) {
          state = line.startsWith("<![CDATA[", pos) ? IN_CDATA : line.startsWith("<?", pos) ? IN_PI : IN_TAG;
          pos += state == IN_CDATA ? 9 : state == IN_PI ? 2 : 1;
        }
        if (state == IN_CDATA || state == IN_PI) {
          String endDelimiter = state == IN_CDATA ? "]]>" : "?>";
          pos = indexOrEnd(line, endDelimiter, pos);
          if (pos < length) {
            pos += endDelimiter.length();
            state = IN_TEXT;
          }
        }
        while (pos < length && state != IN_TEXT && state != IN_CDATA && state != IN_PI) {
          char c = line.charAt(pos++);
          if (state == IN_TAG_DOUBLE_QUOTE) {
            state = c == '"' ? IN_TAG : state;
          } else if (state == IN_TAG_SINGLE_QUOTE) {
            state = c == '\'' ? IN_TAG : state;
          } else if (c == '"') {
            state = IN_TAG_DOUBLE_QUOTE;
          } else if (c == '\'') {
            state = IN_TAG_SINGLE_QUOTE;
          } else if (c == '>') {
            state = IN_TEXT;
          }
        }
      }
      last.next = new Token(id, start, pos - start);
      last = last.next;
    }
    last.next = new Token(END, length, 0);
    if (lineIndex >= 0 && lineIndex < lineEndStates.size()) {
      lineEndStates.set(lineIndex, state);
    }
    return head.next;
  }

  private static int indexOrEnd(String line, String toFind, int from) {
    int index = line.indexOf(toFind, from);
    return index == -1 ? line.length() : index;
  }
}
