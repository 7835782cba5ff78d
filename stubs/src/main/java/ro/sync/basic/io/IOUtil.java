/* Stand-in for the host's internal utility class IOUtil: reading done with the JDK, members called by the plugin only. */
package ro.sync.basic.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.file.Files;

public class IOUtil {

  private IOUtil() {
  }

  /**
   * Reads everything from the reader and closes it.
   */
  public static StringBuilder read(Reader reader) throws IOException {
    StringBuilder sb = new StringBuilder();
    try (Reader r = reader) {
      char[] buf = new char[8192];
      int n;
      while ((n = r.read(buf)) != -1) {
        sb.append(buf, 0, n);
      }
    }
    return sb;
  }

  /**
   * Reads everything from the stream and closes it.
   */
  public static byte[] readBytes(InputStream is) throws IOException {
    try (InputStream in = is) {
      return in.readAllBytes();
    }
  }

  public static String readFile(File file, String encoding) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), encoding);
  }

  /**
   * @param keepOpen <code>true</code> to leave the stream open.
   * @param encoding The encoding, null for UTF-8.
   */
  public static String readFromStream(boolean keepOpen, InputStream is, String encoding) throws IOException {
    try {
      return new String(is.readAllBytes(), encoding != null ? encoding : "UTF-8");
    } finally {
      if (!keepOpen) {
        is.close();
      }
    }
  }

  public static String readURL(URL url, String encoding) throws IOException {
    return readFromStream(false, url.openStream(), encoding);
  }

  public static void saveInURLWithUTF8(URL url, String content) throws IOException {
    try (java.io.OutputStream os = ro.sync.basic.util.URLUtil.openOutputStream(url)) {
      os.write(content.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
  }
}
