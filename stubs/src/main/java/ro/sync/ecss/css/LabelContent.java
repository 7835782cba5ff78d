/* Stand-in for the host editor's API type LabelContent: a label in the CSS "content" property. */
package ro.sync.ecss.css;

import java.util.Map;

public class LabelContent extends StaticContent {
  private final Map<String, Object> properties;

  public LabelContent(Map<String, Object> properties) {
    super(5);
    this.properties = properties;
  }

  /**
   * @return The label properties, e.g. "text".
   */
  public Map<String, Object> getProperties() {
    return properties;
  }
}
