/* Stand-in for the host editor's API type ColorHighlightPainter: how a highlight is painted. */
package ro.sync.ecss.extensions.api.highlights;

import ro.sync.exml.view.graphics.Color;

public class ColorHighlightPainter {
  /**
   * Decoration of the highlighted text.
   */
  public enum TextDecoration {
    NONE, UNDERLINE
  }

  private Color bgColor;
  private TextDecoration textDecoration = TextDecoration.NONE;

  public Color getBgColor() {
    return bgColor;
  }

  public void setBgColor(Color bgColor) {
    this.bgColor = bgColor;
  }

  public void setTextDecoration(TextDecoration textDecoration) {
    this.textDecoration = textDecoration;
  }
}
