/* Stand-in for the host's internal utility class URLUtil: URL helpers done with the JDK, members called by the plugin only. */
package ro.sync.basic.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

public class URLUtil {

  private URLUtil() {
  }

  /**
   * @return The URL for a URL string or a file path, <code>null</code> if it is neither.
   */
  public static URL convertToURL(String urlOrPath) {
    if (urlOrPath == null || urlOrPath.isEmpty()) {
      return null;
    }
    try {
      return new URL(urlOrPath);
    } catch (MalformedURLException e) {
      try {
        return correct(new File(urlOrPath));
      } catch (MalformedURLException e1) {
        return null;
      }
    }
  }

  /**
   * @return <code>true</code> for a "file" URL.
   */
  public static boolean isFromLocalDrive(URL url) {
    return url != null && "file".equals(url.getProtocol());
  }

  /**
   * @return The absolute file of a "file" URL, <code>null</code> for other URLs.
   */
  public static File getAbsoluteFileFromFileUrl(URL url) {
    if (!isFromLocalDrive(url)) {
      return null;
    }
    String path = uncorrect(url.getPath());
    if (url.getHost() != null && !url.getHost().isEmpty()) {
      path = "//" + url.getHost() + path;
    }
    return new File(path).getAbsoluteFile();
  }

  /**
   * @return The canonical file of a "file" URL, <code>null</code> for other URLs.
   */
  public static File getCanonicalFileFromFileUrl(URL url) {
    File file = getAbsoluteFileFromFileUrl(url);
    return file != null ? getCanonicalFile(file) : null;
  }

  /**
   * @return The canonical file, or the absolute one when it cannot be computed.
   */
  public static File getCanonicalFile(File file) {
    try {
      return file.getCanonicalFile();
    } catch (IOException e) {
      return file.getAbsoluteFile();
    }
  }

  /**
   * @return The URL of the file, with the characters that are not allowed in URLs encoded.
   */
  public static URL correct(File file) throws MalformedURLException {
    return file.getAbsoluteFile().toURI().toURL();
  }

  /**
   * @return The URL with the characters that are not allowed in URLs encoded.
   */
  public static URL correct(URL url) throws MalformedURLException {
    return new URL(correct(url.toExternalForm(), false));
  }

  /**
   * Encodes the characters that are not allowed in a URL (spaces, non-ASCII and the like). Existing
   * escapes are kept.
   *
   * @param url        The URL or relative reference.
   * @param encodeHash <code>true</code> to encode '#' too.
   *
   * @return The encoded string.
   */
  public static String correct(String url, boolean encodeHash) {
    StringBuilder sb = new StringBuilder();
    byte[] bytes = url.getBytes(StandardCharsets.UTF_8);
    for (byte b : bytes) {
      int c = b & 0xFF;
      boolean allowed = c > 0x20 && c < 0x7F && "\"<>\\^`{|}".indexOf(c) == -1 && (c != '#' || !encodeHash);
      if (allowed) {
        sb.append((char) c);
      } else {
        sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
          .append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
      }
    }
    return sb.toString();
  }

  /**
   * @return The string with the URL escapes decoded.
   */
  public static String uncorrect(String url) {
    if (url == null) {
      return null;
    }
    try {
      return URLDecoder.decode(url.replace("+", "%2B"), StandardCharsets.UTF_8.name());
    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
      return url;
    }
  }

  /**
   * @return The location of the target relative to the folder of the base, or the whole target
   *         when they lie on different hosts or protocols.
   */
  public static String makeRelative(URL base, URL target) {
    if (!base.getProtocol().equals(target.getProtocol())
        || !Objects.toString(base.getAuthority(), "").equals(Objects.toString(target.getAuthority(), ""))) {
      return target.toExternalForm();
    }
    String[] baseSegments = base.getPath().split("/", -1);
    String[] targetSegments = target.getPath().split("/", -1);
    // The last segment of the base is its file name.
    int common = 0;
    while (common < baseSegments.length - 1 && common < targetSegments.length - 1
        && baseSegments[common].equals(targetSegments[common])) {
      common++;
    }
    StringBuilder sb = new StringBuilder();
    for (int i = common; i < baseSegments.length - 1; i++) {
      sb.append("../");
    }
    for (int i = common; i < targetSegments.length; i++) {
      sb.append(targetSegments[i]);
      if (i < targetSegments.length - 1) {
        sb.append('/');
      }
    }
    if (target.getQuery() != null) {
      sb.append('?').append(target.getQuery());
    }
    if (target.getRef() != null) {
      sb.append('#').append(target.getRef());
    }
    return sb.toString();
  }

  /**
   * @return The URL without user name and password.
   */
  public static URL clearUserInfo(URL url) {
    if (url == null || url.getUserInfo() == null) {
      return url;
    }
    try {
      return new URL(url.toExternalForm().replaceFirst("^([a-zA-Z][a-zA-Z0-9+.-]*://)[^/@?#]*@", "$1"));
    } catch (MalformedURLException e) {
      return url;
    }
  }

  /**
   * @return The URL of the URL string or file path, without user name and password;
   *         <code>null</code> if it is neither.
   */
  public static URL clearUserInfo(String url) {
    return clearUserInfo(convertToURL(url));
  }

  /**
   * @return The URL string with the password of its user information removed.
   */
  public static String filterPasswords(String url) {
    return url == null ? null : url.replaceFirst("^([a-zA-Z][a-zA-Z0-9+.-]*://[^/:@?#]*):[^/@?#]*@", "$1@");
  }

  /**
   * @return A readable form of the URL: decoded, without the password.
   */
  public static String getDescription(String url) {
    return uncorrect(filterPasswords(url));
  }

  /**
   * @return The URL with the user and password set.
   */
  public static URL attachUserInfo(URL url, String user, String password, boolean encode) throws MalformedURLException {
    String userInfo = user;
    if (encode) {
      userInfo = correct(user, true);
    }
    if (password != null) {
      userInfo += ":" + (encode ? correct(password, true) : password);
    }
    try {
      return new URI(url.getProtocol(), userInfo, url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef()).toURL();
    } catch (URISyntaxException e) {
      throw new MalformedURLException(e.getMessage());
    }
  }

  /**
   * @return The file name of the URL or path: the last segment, without query and fragment.
   */
  public static String extractFileName(String url) {
    String path = url;
    int cut = path.indexOf('?');
    if (cut != -1) {
      path = path.substring(0, cut);
    }
    cut = path.indexOf('#');
    if (cut != -1) {
      path = path.substring(0, cut);
    }
    return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
  }

  /**
   * @return The extension of the file name of the URL, without the dot; empty when it has none.
   */
  public static String getExtension(String url) {
    String fileName = extractFileName(url);
    int dot = fileName.lastIndexOf('.');
    return dot == -1 ? "" : fileName.substring(dot + 1);
  }

  public static URLConnection openConnection(URL url) throws IOException {
    return url.openConnection();
  }

  public static void disconnect(URLConnection connection) {
    if (connection instanceof HttpURLConnection) {
      ((HttpURLConnection) connection).disconnect();
    }
  }

  /**
   * @return A stream that writes the resource of the URL.
   */
  public static OutputStream openOutputStream(URL url) throws IOException {
    if (isFromLocalDrive(url)) {
      return new FileOutputStream(getAbsoluteFileFromFileUrl(url));
    }
    URLConnection connection = url.openConnection();
    connection.setDoOutput(true);
    return connection.getOutputStream();
  }

  /**
   * @return The text percent-encoded as a URI component (spaces as %20).
   */
  public static String encodeURIComponent(String text) {
    return java.net.URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
  }

  /**
   * @return The deepest folder URL holding both URLs, or null when they differ in protocol, host or port.
   */
  public static URL getCommonAncestorURL(URL first, URL second) {
    if (!Objects.equals(first.getProtocol(), second.getProtocol()) || !Objects.equals(first.getHost(), second.getHost())
        || first.getPort() != second.getPort()) {
      return null;
    }
    String a = first.getPath();
    String b = second.getPath();
    int common = 0;
    for (int i = 0; i < Math.min(a.length(), b.length()) && a.charAt(i) == b.charAt(i); i++) {
      if (a.charAt(i) == '/') {
        common = i + 1;
      }
    }
    if (a.length() == b.length() && a.equals(b)) {
      common = a.endsWith("/") ? a.length() : common;
    }
    try {
      return new URL(first.getProtocol(), first.getHost(), first.getPort(), a.substring(0, common));
    } catch (MalformedURLException e) {
      return null;
    }
  }

  /**
   * @return The URL without its fragment.
   */
  public static URL removeAnchor(URL url) throws MalformedURLException {
    return new URLInfo(url).getURL(true, true, false);
  }

  /**
   * @return The URL without its query.
   */
  public static URL removeQuery(URL url) throws MalformedURLException {
    return new URLInfo(url).getURL(true, false, true);
  }

  public static String removeExtension(String name) {
    int dot = name.lastIndexOf('.');
    return dot > name.lastIndexOf('/') ? name.substring(0, dot) : name;
  }

  public static URL getParentURL(URL url) {
    try {
      return new URL(url, ".");
    } catch (MalformedURLException e) {
      return null;
    }
  }

  public static String extractFileName(URL url) {
    return extractFileName(url.toExternalForm());
  }

  public static String getDescription(URL url) {
    return getDescription(url.toExternalForm());
  }
}
