/* Stand-in for the host's internal utility class Equaler: null-safe equality. */
package ro.sync.basic.util;

import java.util.Objects;

public class Equaler {

  private Equaler() {
  }

  public static boolean verifyEquals(Object first, Object second) {
    return Objects.equals(first, second);
  }
}
