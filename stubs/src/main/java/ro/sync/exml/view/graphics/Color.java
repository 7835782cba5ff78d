/* Stand-in for the host editor's API type Color: an RGBA color. */
package ro.sync.exml.view.graphics;

public class Color {
  /** The yellow used to highlight pasted content. */
  public static final Color COLOR_PASTE_HIGHLIGHT_YELLOW = new Color(255, 255, 150, 255);

  private final int red;
  private final int green;
  private final int blue;
  private final int alpha;

  public Color(int red, int green, int blue, int alpha) {
    this.red = red;
    this.green = green;
    this.blue = blue;
    this.alpha = alpha;
  }

  public int getRed() {
    return red;
  }

  public int getGreen() {
    return green;
  }

  public int getBlue() {
    return blue;
  }

  public int getAlpha() {
    return alpha;
  }
}
