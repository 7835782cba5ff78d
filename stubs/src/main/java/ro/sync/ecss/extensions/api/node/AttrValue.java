/* Stand-in for the host editor's API type AttrValue: the value of an attribute. */
package ro.sync.ecss.extensions.api.node;

public class AttrValue {
  private final String value;

  public AttrValue(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
