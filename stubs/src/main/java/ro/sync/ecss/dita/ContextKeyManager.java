/* Stand-in for the host's DITA class ContextKeyManager: the DITA map context that keys are resolved in. */
package ro.sync.ecss.dita;

public class ContextKeyManager {
  private static final ContextKeyManager DEFAULT = new ContextKeyManager();

  /**
   * @return The manager for the current root map.
   */
  public static ContextKeyManager getDefault() {
    return DEFAULT;
  }
}
