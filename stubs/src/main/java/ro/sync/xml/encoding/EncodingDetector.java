/* Stand-in for the host's internal class EncodingDetector: detects the encoding of XML content from its byte order mark and XML declaration. */
package ro.sync.xml.encoding;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ro.sync.basic.xml.encoding.EncodingDetectorInterface;

public class EncodingDetector implements EncodingDetectorInterface {
  private static final EncodingDetector INSTANCE = new EncodingDetector();
  private static final Pattern DECLARED_ENCODING = Pattern.compile("^\\s*<\\?xml[^>]*?encoding\\s*=\\s*[\"']([A-Za-z0-9._:-]+)[\"']");
  private static final int PROLOG_LENGTH = 1024;

  public static EncodingDetector getInstance() {
    return INSTANCE;
  }

  @Override
  public String getJavaEncoding(Reader content, boolean closeReader, @SuppressWarnings("rawtypes") List warnings) throws IOException {
    try {
      char[] prolog = new char[PROLOG_LENGTH];
      int read = content.read(prolog);
      return read <= 0 ? null : toJavaEncoding(new String(prolog, 0, read), warnings);
    } finally {
      if (closeReader) {
        content.close();
      }
    }
  }

  @Override
  public Reader createReader(InputStream is, String systemID, String contentType, String defaultEncoding, List<String> warnings) throws IOException {
    BufferedInputStream in = new BufferedInputStream(is);
    in.mark(PROLOG_LENGTH);
    byte[] prolog = in.readNBytes(PROLOG_LENGTH);
    in.reset();
    String encoding = null;
    if (prolog.length >= 3 && (prolog[0] & 0xFF) == 0xEF && (prolog[1] & 0xFF) == 0xBB && (prolog[2] & 0xFF) == 0xBF) {
      in.skip(3);
      encoding = StandardCharsets.UTF_8.name();
    } else if (prolog.length >= 2 && (prolog[0] & 0xFF) == 0xFE && (prolog[1] & 0xFF) == 0xFF) {
      encoding = StandardCharsets.UTF_16.name();
    } else if (prolog.length >= 2 && (prolog[0] & 0xFF) == 0xFF && (prolog[1] & 0xFF) == 0xFE) {
      encoding = StandardCharsets.UTF_16.name();
    } else {
      encoding = toJavaEncoding(new String(prolog, StandardCharsets.ISO_8859_1), warnings);
    }
    if (encoding == null) {
      encoding = defaultEncoding != null ? defaultEncoding : StandardCharsets.UTF_8.name();
    }
    return new InputStreamReader(in, encoding);
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  private static String toJavaEncoding(String prolog, List warnings) {
    Matcher matcher = DECLARED_ENCODING.matcher(prolog);
    if (matcher.find()) {
      try {
        return Charset.forName(matcher.group(1)).name();
      } catch (IllegalArgumentException e) {
        warnings.add("Unsupported encoding: " + matcher.group(1));
      }
    }
    return null;
  }

  /** XML content types default to UTF-8, the XML default encoding. */
  @Override
  public String getJavaEncodingFromContentType(String contentType) {
    return StandardCharsets.UTF_8.name();
  }

  @Override
  public java.io.OutputStreamWriter createWriter(java.io.OutputStream os, String encoding, String defaultEncoding, boolean writeBOM) throws IOException {
    String charset = encoding != null ? encoding : defaultEncoding != null ? defaultEncoding : StandardCharsets.UTF_8.name();
    java.io.OutputStreamWriter writer = new java.io.OutputStreamWriter(os, charset);
    if (writeBOM) {
      writer.write('\uFEFF');
    }
    return writer;
  }
}
