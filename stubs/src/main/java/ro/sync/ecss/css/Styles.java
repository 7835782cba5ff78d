/* Stand-in for the host editor's API type Styles: the CSS properties computed for a node. */
package ro.sync.ecss.css;

public class Styles {
  private final String display;
  private final String listStyleType;
  private final String linkURL;
  private final boolean filteredOut;
  private final StaticContent[] mixedContent;

  public Styles(String display, String listStyleType, String linkURL, boolean filteredOut, StaticContent[] mixedContent) {
    this.display = display;
    this.listStyleType = listStyleType;
    this.linkURL = linkURL;
    this.filteredOut = filteredOut;
    this.mixedContent = mixedContent;
  }

  public String getDisplay() {
    return display;
  }

  public boolean isInline() {
    return "inline".equals(display);
  }

  public boolean isListItem() {
    return "list-item".equals(display);
  }

  public String getListStyleType() {
    return listStyleType;
  }

  public String getLinkURL() {
    return linkURL;
  }

  public boolean isFilteredOut() {
    return filteredOut;
  }

  /**
   * @return The static content of the "content" property.
   */
  public StaticContent[] getMixedContent() {
    return mixedContent;
  }
}
