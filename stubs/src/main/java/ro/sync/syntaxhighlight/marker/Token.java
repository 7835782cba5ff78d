/* Stand-in for the host editor's class Token: one token of a tokenized line, linked to the next. */
package ro.sync.syntaxhighlight.marker;

public class Token {
  /**
   * The kind of token. For XML: 0 text, 1 comment, 2 markup, 127 the end of the line.
   */
  public int id;
  /**
   * The offset of the token in the line.
   */
  public int offsetInLine;
  /**
   * The length of the token.
   */
  public int length;
  /**
   * The next token, <code>null</code> after the end token.
   */
  public Token next;

  public Token(int id, int offsetInLine, int length) {
    this.id = id;
    this.offsetInLine = offsetInLine;
    this.length = length;
  }
}
