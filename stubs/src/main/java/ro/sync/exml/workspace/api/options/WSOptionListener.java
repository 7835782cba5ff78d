/* Stand-in for the host editor's API type WSOptionListener: notified when the option with its key changes. */
package ro.sync.exml.workspace.api.options;

public abstract class WSOptionListener {
  private String optionKey;

  public WSOptionListener(String optionKey) {
    this.optionKey = optionKey;
  }

  /**
   * @return The key of the option listened to.
   */
  public String getOptionKey() {
    return optionKey;
  }

  public abstract void optionValueChanged(WSOptionChangedEvent event);

  public WSOptionListener() {
    this(null);
  }

  public void setKey(String optionKey) {
    this.optionKey = optionKey;
  }
}
