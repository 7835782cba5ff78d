/* Stand-in for the host editor's API type UtilAccess, members called by the plugin only. */
package ro.sync.exml.workspace.api.util;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;

public interface UtilAccess {
  String encrypt(String toEncrypt);

  String decrypt(String toDecrypt);

  Reader createReader(URL url, String defaultEncoding) throws IOException;

  String expandEditorVariables(String pattern, URL currentEditedFileURL);

  String getContentType(String systemID);

  String getExtension(URL url);

  /**
   * @return The location of the target relative to the base.
   */
  String makeRelative(URL baseURL, URL childURL);

  boolean isSupportedImageURL(URL url);

  boolean isUnhandledBinaryResourceURL(URL url);

  URL convertFileToURL(java.io.File file) throws java.net.MalformedURLException;
}
