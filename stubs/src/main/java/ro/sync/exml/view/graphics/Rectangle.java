/* Stand-in for the host editor's API type Rectangle, members called by the plugin only. */
package ro.sync.exml.view.graphics;

public class Rectangle {
  public int x;
  public int y;
  public int width;
  public int height;

  public Rectangle(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }
}
