/* Stand-in for the host editor's API type DiffOptions, members called by the plugin only. */
package ro.sync.diff.api;

public class DiffOptions {
  private int algorithm;

  public void setAlgorithm(int algorithm) {
    this.algorithm = algorithm;
  }
}
