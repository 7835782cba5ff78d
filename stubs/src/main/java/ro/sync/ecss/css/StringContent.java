/* Stand-in for the host editor's API type StringContent: a string in the CSS "content" property. */
package ro.sync.ecss.css;

public class StringContent extends StaticContent {
  private final String value;

  public StringContent(String value) {
    super(0);
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
