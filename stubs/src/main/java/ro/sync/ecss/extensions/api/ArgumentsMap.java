/* Stand-in for the host's API type ro.sync.ecss.extensions.api.ArgumentsMap, members called by the plugin only. */
package ro.sync.ecss.extensions.api;

/**
 * The arguments of an author operation.
 */
public interface ArgumentsMap {

  /**
   * @param argumentName The argument name.
   *
   * @return The argument value, or null when it was not given.
   */
  Object getArgumentValue(String argumentName);
}
