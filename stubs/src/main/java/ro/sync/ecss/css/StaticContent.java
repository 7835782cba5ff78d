/* Stand-in for the host editor's API type StaticContent: one item of the CSS "content" property. */
package ro.sync.ecss.css;

public abstract class StaticContent {
  private final int type;

  protected StaticContent(int type) {
    this.type = type;
  }

  /**
   * @return 0 string, 2 counter, 4 form control, 5 label.
   */
  public int getType() {
    return type;
  }
}
