/* Stand-in for the host editor's API type WSOptionChangedEvent: the change of one option. */
package ro.sync.exml.workspace.api.options;

public class WSOptionChangedEvent {
  private final String optionKey;
  private final String oldValue;
  private final String newValue;

  public WSOptionChangedEvent(String optionKey, String oldValue, String newValue) {
    this.optionKey = optionKey;
    this.oldValue = oldValue;
    this.newValue = newValue;
  }

  public String getOptionKey() {
    return optionKey;
  }

  public String getNewValue() {
    return newValue;
  }

  public Object getNewValueObject() {
    return getNewValue();
  }
}
