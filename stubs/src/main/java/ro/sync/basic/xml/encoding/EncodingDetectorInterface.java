/* Stand-in for the host's internal type EncodingDetectorInterface, members called by the plugin only. */
package ro.sync.basic.xml.encoding;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.List;

public interface EncodingDetectorInterface {
  /**
   * @return The Java name of the encoding that the content declares, <code>null</code> if it
   *         declares none.
   */
  String getJavaEncoding(Reader content, boolean closeReader, @SuppressWarnings("rawtypes") List warnings) throws IOException;

  /**
   * @return A reader that decodes the stream with the encoding detected from its byte order mark or
   *         XML declaration, else with the default encoding.
   */
  Reader createReader(InputStream is, String systemID, String contentType, String defaultEncoding, List<String> warnings) throws IOException;

  String getJavaEncodingFromContentType(String contentType);

  /**
   * @return A writer in the given encoding, starting with a byte order mark when asked.
   */
  java.io.OutputStreamWriter createWriter(java.io.OutputStream os, String encoding, String defaultEncoding, boolean writeBOM) throws IOException;
}
