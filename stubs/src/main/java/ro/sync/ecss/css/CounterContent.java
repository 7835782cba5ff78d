/* Stand-in for the host editor's API type CounterContent: a counter in the CSS "content" property. */
package ro.sync.ecss.css;

public class CounterContent extends StaticContent {
  private final String listStyleType;

  public CounterContent(String listStyleType) {
    super(2);
    this.listStyleType = listStyleType;
  }

  public String getListStyleType() {
    return listStyleType;
  }
}
