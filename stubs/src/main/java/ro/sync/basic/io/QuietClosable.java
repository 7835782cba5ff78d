/* Stand-in for the host's internal utility ro.sync.basic.io.QuietClosable, members called by the plugin only. */
package ro.sync.basic.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps streams so that closing them never throws.
 */
public class QuietClosable {

  private QuietClosable() {
  }

  /**
   * @param in The stream, may be null.
   *
   * @return A stream whose close ignores errors, or null for a null stream.
   */
  public static InputStream from(InputStream in) {
    return in == null ? null : new FilterInputStream(in) {
      @Override
      public void close() {
        try {
          super.close();
        } catch (IOException e) {
          // Closed quietly.
        }
      }
    };
  }
}
