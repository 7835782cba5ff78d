/* Stand-in for the host's internal utility class Base64Decoder: decodes Base64, in both the standard and the URL-safe alphabet. */
package ro.sync.basic.util;

import java.io.IOException;
import java.util.Base64;

public class Base64Decoder {

  private Base64Decoder() {
  }

  public static byte[] decodeBuffer(String encoded) throws IOException {
    String standard = encoded.trim().replace('-', '+').replace('_', '/');
    while (standard.length() % 4 != 0) {
      standard += "=";
    }
    try {
      return Base64.getMimeDecoder().decode(standard);
    } catch (IllegalArgumentException e) {
      throw new IOException(e.getMessage(), e);
    }
  }
}
