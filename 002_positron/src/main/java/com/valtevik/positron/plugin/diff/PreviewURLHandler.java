package com.valtevik.positron.plugin.diff;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import ro.sync.basic.util.URLUtil;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;

/**
 * URL handler for displaying proposed changes offered by the AI assistant.
 *
 */
public class PreviewURLHandler extends URLStreamHandler {
  /**
   * Preview protocol.
   */
  public static final String PREVIEW_PROTOCOL = "preview";
  /**
   * Preview for left document.
   */
  private static WSAuthorEditorPage leftPage;
  /**
   * Preview for right document.
   */
  private static WSAuthorEditorPage rightPage;

  /**
   * Connection for the preview panel.
   */
  private static class PreviewConnection extends URLConnection {
    /**
     * Host of the preview URL, identifying the document version.
     */
    private  String currentHost;

    /**
     * Constructor.
     * 
     * @param url URL used for preview.
     * @throws IOException When the preview panel cannot be created.
     */
    protected PreviewConnection(URL url) throws IOException {
      super(url);
      // Marks the connection as writable so the current side of the diff can be saved through
      // getOutputStream.
      setDoOutput(true);
      decode(url);
    }

    /**
     * Get the host from the URL.
     * @param url The URL with the preview content.
     */
    private void decode(URL url) {
      currentHost = url.getHost();
    }

    @Override
    public void connect() throws IOException {
      // Do nothing.
    }

    @Override
    public InputStream getInputStream() throws IOException {
      InputStream is = null;
      // Any host other than CURRENT is served from the right page. Both pages must have been set
      // through setPreviewDetails, or this throws a NullPointerException.
      if (VersionIdentifier.CURRENT.equals(currentHost)) {
        WSEditor parentEditor = leftPage.getParentEditor();
        String leftEditorLocation = parentEditor.getEditorLocation().toString();
        String leftPreviewURL = encodeURL(VersionIdentifier.CURRENT, leftEditorLocation).toString();
        // Live editor content is returned only when the URL matches the one rebuilt from the
        // registered editor's location; any other URL falls through to the path.
        if (url.toString().equals(leftPreviewURL)) {
          is = parentEditor.createContentInputStream();
        }
      } else {
        WSEditor parentEditor = rightPage.getParentEditor();
        String rightEditorLocation = parentEditor.getEditorLocation().toString();
        String rightPreviewURL = encodeURL(VersionIdentifier.MODIFIED, rightEditorLocation).toString();
        if (url.toString().equals(rightPreviewURL)) {
          is = parentEditor.createContentInputStream();
        }
      }

      // The path is "/" plus the document location, so dropping the first character gives the
      // original URL back, e.g. "/file:/a.xml" becomes "file:/a.xml".
      if (is == null) {
        // Fall back to the document location encoded in the path.
        String path = url.getPath();
        is = new URL(path.substring(1)).openStream();
      }

      return is;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
      if (VersionIdentifier.CURRENT.equals(currentHost)) {
        // The URL hash only varies the prefix, and it may be negative, as in "test-123".
        // createTempFile still appends its own unique part.
        File temp = File.createTempFile("test" + url.toString().hashCode() , ".xml");
        temp.deleteOnExit();
        return new FileOutputStream(temp) {
          @Override
          public void close() throws IOException {
            // The stream is closed before reading so every written byte is in the file when it is
            // loaded back.
            super.close();
            // Once the file is closed, load the content into the original editor.
            Reader reader = null;
            try {
              reader = PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess()
                  .createReader(URLUtil.correct(temp), "UTF8");
              // Saved text is read as UTF-8 and pushed into the left editor; the temporary file
              // itself is only removed at JVM exit.
              leftPage.getParentEditor().reloadContent(reader, false);
            } finally {
              if (reader != null) {
                reader.close();
              }
            }
          }
        };
      } else {
        // The proposed side is read-only.
        throw new IOException("Only the current content can be modified and saved.");
      }
    }
  }

  @Override
  protected URLConnection openConnection(URL u) throws IOException {
    return new PreviewConnection(u);
  }

  /**
   * Construct the URL used for preview.
   * @param locationHint Hint about what version of the document is displayed: current/proposed
   * @param fileLocation Document location.
   * @return URL containing both editor document location and hint about which version it is displayed.
   * @throws MalformedURLException Malformed URL.
   */
  public static URL encodeURL(String locationHint,
      String fileLocation) throws MalformedURLException {
    return new URL(PREVIEW_PROTOCOL + "://" + locationHint + "/" + fileLocation); 
  }

  /**
   * Set the editors used for the preview (left side and right side).
   * 
   * @param leftPage Left side page.
   * @param rightPage Right side page
   */
  public static void setPreviewDetails(WSAuthorEditorPage leftPage, WSAuthorEditorPage rightPage) {
    // Static state shared by every preview connection, so only one preview pair is live at a time;
    // a later call replaces the earlier pages.
    PreviewURLHandler.leftPage = leftPage;
    PreviewURLHandler.rightPage = rightPage;
  }

}
