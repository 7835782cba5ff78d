/* Stand-in for the host editor's API type Difference, members called by the plugin only. */
package ro.sync.diff.api;

public class Difference {
  private final int leftStart;
  private final int leftEnd;
  private final int rightStart;
  private final int rightEnd;

  public Difference(int leftStart, int leftEnd, int rightStart, int rightEnd) {
    this.leftStart = leftStart;
    this.leftEnd = leftEnd;
    this.rightStart = rightStart;
    this.rightEnd = rightEnd;
  }

  public int getLeftIntervalStart() {
    return leftStart;
  }

  public int getLeftIntervalEnd() {
    return leftEnd;
  }

  public int getRightIntervalStart() {
    return rightStart;
  }

  public int getRightIntervalEnd() {
    return rightEnd;
  }
}
