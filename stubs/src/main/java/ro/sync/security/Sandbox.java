/* Stand-in for the host's internal class Sandbox: runs code with the permissions it asks for; this stand-in has no security manager, so it runs the code directly. */
package ro.sync.security;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public class Sandbox {

  private Sandbox() {
  }

  /**
   * Runs code that opens connections.
   *
   * @throws PrivilegedActionException Wraps a checked exception thrown by the action.
   */
  public static <T> T runInSafeConnectContext(PrivilegedExceptionAction<T> action) throws PrivilegedActionException {
    return run(action);
  }

  /**
   * Runs code that needs all permissions.
   *
   * @throws PrivilegedActionException Wraps a checked exception thrown by the action.
   */
  public static <T> T runWithAllPerms(PrivilegedExceptionAction<T> action) throws PrivilegedActionException {
    return run(action);
  }

  private static <T> T run(PrivilegedExceptionAction<T> action) throws PrivilegedActionException {
    try {
      return action.run();
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new PrivilegedActionException(e);
    }
  }

  public static <T> T runWithAllPerms(java.security.PrivilegedAction<T> action) {
    return action.run();
  }
}
