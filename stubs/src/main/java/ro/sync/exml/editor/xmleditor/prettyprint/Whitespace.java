/* Stand-in for the host editor's class Whitespace: a character that formatting may treat as whitespace. */
package ro.sync.exml.editor.xmleditor.prettyprint;

public class Whitespace {
  private final String hexaValue;
  private boolean isWhitespace;
  private final boolean isDefault;
  private final boolean isUserDefined;
  private final String name;
  private final String block;

  /**
   * @param hexaValue     The code of the character in hexadecimal, e.g. "0009".
   * @param isWhitespace  <code>true</code> if it is treated as whitespace.
   * @param isDefault     <code>true</code> for the characters always treated as whitespace.
   * @param isUserDefined <code>true</code> for a character added by the user.
   * @param name          The Unicode name.
   * @param block         The Unicode block.
   */
  public Whitespace(String hexaValue, boolean isWhitespace, boolean isDefault, boolean isUserDefined, String name, String block) {
    this.hexaValue = hexaValue;
    this.isWhitespace = isWhitespace;
    this.isDefault = isDefault;
    this.isUserDefined = isUserDefined;
    this.name = name;
    this.block = block;
  }

  public String getHexaValue() {
    return hexaValue;
  }

  /**
   * @return The code of the character.
   */
  public int getCode() {
    return Integer.parseInt(hexaValue, 16);
  }

  public boolean isWhitespace() {
    return isWhitespace;
  }

  public void setIsWhitespace(boolean isWhitespace) {
    this.isWhitespace = isWhitespace;
  }

  public boolean isDefault() {
    return isDefault;
  }

  public boolean isUserDefined() {
    return isUserDefined;
  }

  @Override
  public String toString() {
    return hexaValue + " " + name + " (" + block + ")";
  }
}
