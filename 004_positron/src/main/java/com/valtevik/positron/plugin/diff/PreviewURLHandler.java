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

import javax.swing.text.BadLocationException;

import ro.sync.basic.util.URLUtil;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.page.Anchor;
import ro.sync.exml.workspace.api.editor.page.WSEditorPage;
import ro.sync.exml.workspace.api.editor.page.WSTextBasedEditorPage;

/**
 * URL stream handler for the preview sides.
 */
public class PreviewURLHandler extends URLStreamHandler {
  /**
   * The protocol prefix for the preview content.
   */
  public static final String PREVIEW_PROTOCOL_PREFIX = "preview-";

  /**
   * Custom URL connection that handles the current & modified content.
   */
  private static class PreviewConnection extends URLConnection {
    /**
     * Construct a connection.
     * @param url The URL to connect to.
     * @throws IOException When the creation failed.
     */
    protected PreviewConnection(URL url) throws IOException {
      // Marks the connection as writable, since getOutputStream is how edits made in the preview
      // are applied.
      super(url);
      setDoOutput(true);
    }

    /**
     * Nothing to open in advance; each stream is created on demand from an editor or the wrapped
     * URL.
     */
    @Override
    public void connect() throws IOException {
    }
    
    /**
     * @see java.net.URLConnection#getInputStream()
     */
    public InputStream getInputStream() throws IOException {
      InputStream is = null;
      
      // Editor content is served only on an exact match with an editor location's encoding, e.g.
      // "preview-current-file:/a/b.xml" for a left editor at "file:/a/b.xml". Every non-current
      // protocol is checked against the right editor.
      String protocol = url.getProtocol();
      if (protocol.contains("-current-")) {
        if (leftEditor != null) {
          String leftEditorLocation = leftEditor.getEditorLocation().toString();
          String leftPreviewURL = encodeURL("current", leftEditorLocation).toString();
          
          if (url.toString().equals(leftPreviewURL)) {
            is = leftEditor.createContentInputStream();
          }
        }
      } else {
        if (rightEditor != null) {
          String rightEditorLocation = rightEditor.getEditorLocation().toString();
          if (url.toString().equals(encodeURL("modified", rightEditorLocation).toString())
              || 
              url.toString().equals(encodeURL("modifiededitable", rightEditorLocation).toString())) {
            is = rightEditor.createContentInputStream();
          }
        }
      }
      
      // No match, or no editor set: read the wrapped URL itself.
      if (is == null) {
        // Unwrapp
        is = new URL(unwrapURL(url)).openStream();
      }
      
      return is;
    }

    /**
     * @see java.net.URLConnection#getOutputStream()
     */
    public OutputStream getOutputStream() throws IOException {
      String protocol = url.getProtocol();
      // Writes go to a temporary file, kept until the JVM exits, and are loaded into the left
      // editor only on close. Both the current side and the editable modified side write into the
      // left editor.
      if (protocol.contains("-current-") || protocol.contains("-modifiededitable-")) {
        File temp = File.createTempFile("test" + url.toString().hashCode() , ".xml");
        temp.deleteOnExit();
        return new FileOutputStream(temp) {
          @Override
          public void close() throws IOException {
            super.close();
            
            PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
            if (pluginWorkspace != null && pluginWorkspace.getUtilAccess() != null) {
              Reader reader = null;
              try {
                reader = pluginWorkspace.getUtilAccess().createReader(URLUtil.correct(temp), "UTF8");
                if (leftEditor != null) {
                  WSEditorPage ep = leftEditor.getCurrentPage();
                  
                  // Create an anchor from the current selection or caret
                  Anchor[] anchors = createSelectionAnchors(ep);
                  // Anchors are taken before the reload and resolved after it, so the caret or
                  // selection follows the text rather than fixed offsets.
                  leftEditor.reloadContent(reader, false);
                  // Restore the caret in the modified content
                  restoreAnchors(ep, anchors);
                  
                  // Mark as applied!
                  changesAppliedDuringPreview = true;
                }
              } finally {
                if (reader != null) {
                  reader.close();
                }
              }
            } else {
              // Thrown after the bytes were written and the file closed; the editor is left
              // unchanged.
              throw new IOException("No plugin workspace available");
            }
          }
        };
      } else {
        throw new IOException("Only the current content can be modified and saved.");
      }
    }
  }
  
  /**
   * Unwrapps the preview URL, and returns the original URL.
   * 
   * @param url The url to unwrapp.
   * @return The unwrapped URL.
   * 
   * @throws IOException If the URL cannot be unwrapped.
   */
  static String unwrapURL(URL url) throws IOException {
    // Example: protocol "preview-current-file" minus the prefix is "current-file". The text after
    // its first '-' is "file", giving "file:/a/b.xml". A protocol with nothing after the hint,
    // such as "preview-current", throws.
    String urlString = url.toString();
    String protocol = url.getProtocol();
    String afterProtocol = urlString.substring(protocol.length());
    protocol = protocol.substring(PREVIEW_PROTOCOL_PREFIX.length());
    int indexColon = protocol.indexOf('-');
    if(indexColon != -1) {
      return protocol.substring(indexColon + 1) + afterProtocol;
    }
    throw new IOException("Could not identify embedded protocol " + url);
  }

  /**
   * Custom hash code
   * 
   * @param u   a <code>URL</code> object
   * @return a hash code for this <code>URL</code>.
   */
  public int hashCode(URL u) {
    int h = 0;

    // Generate the protocol part.
    String protocol = u.getProtocol();
    if (protocol != null) {
      h += protocol.hashCode();
    }

    // Generate the host part.
    String host = u.getHost();
    if (host != null) {
      h += host.toLowerCase().hashCode();
    }

    // Generate the file part.
    String file = u.getFile();
    if (file != null) {
      h += file.hashCode();
    }

    // Generate the port part.
    if (u.getPort() == -1) {
        h += getDefaultPort();
    } else {
      h += u.getPort();
    }

    // Generate the ref part.
    String ref = u.getRef();
    if (ref != null) {
      h += ref.hashCode();
    }

    return h;
  }

  /**
   * Compares the hosts of two URLs, ignoring case.
   *
   * @param u1 a URL object
   * @param u2 a URL object
   * @return <code>true</code> if both hosts are equal ignoring case, or both are <code>null</code>.
   */
  public boolean hostsEqual(URL u1, URL u2) {
    // Plain case-insensitive name comparison, with no address resolution.
    if (u1.getHost() != null && u2.getHost() != null) {
      return u1.getHost().equalsIgnoreCase(u2.getHost());
    } else {
      return u1.getHost() == null && u2.getHost() == null;
    }
  }
  
  /**
   * @return a preview connection for the URL.
   */
  protected URLConnection openConnection(URL u) throws IOException {
    // Implement the connection
    return new PreviewConnection(u);
  }
  
  /**
   * Encode current or modified URL.
   * 
   * @param locationHint The hint. Any ones containing the substring "current" will 
   * be for the "current side". Anything else will be interpreted as being the modified side.
   * 
   * @param urlLocation The URL to show.
   * 
   * @return the URL to use for previews.
   * 
   * @throws MalformedURLException If the resulting URL is malformed.
   */
  public static URL encodeURL(String locationHint, String urlLocation) throws MalformedURLException {
    // The hint must not contain '-', since unwrapURL splits on the first '-' after the prefix.
    // encodeURL("current", "file:/a/b.xml") gives "preview-current-file:/a/b.xml". Without a
    // handler for that protocol the URL constructor throws MalformedURLException.
    return new URL(PREVIEW_PROTOCOL_PREFIX + locationHint + "-" + urlLocation);
  }

  /**
   * Static state, so only one preview is served at a time. Passing nulls ends the preview, and
   * every call resets the applied flag.
   */
  public static void setPreviewDetails(WSEditor leftEditor, WSEditor rightEditor) {
    PreviewURLHandler.leftEditor = leftEditor;
    PreviewURLHandler.rightEditor = rightEditor;
    
    // Start with no modifications.
    changesAppliedDuringPreview = false;
  }
  
  /**
   * @return <code>true</code> if the user applied changes to the current content from the preview frame.
   */
  public static boolean changesAppliedDuringPreview() {
    return changesAppliedDuringPreview;
  }
  
  /**
   * Two anchors for a selection, one for the caret; null for pages that are not text based or when
   * an offset is invalid.
   */
  private static Anchor[] createSelectionAnchors(WSEditorPage ep) {
    if (ep instanceof WSTextBasedEditorPage) {
      try {
        WSTextBasedEditorPage page = (WSTextBasedEditorPage) ep;
        if (page.hasSelection()) {
          int selStart = page.getSelectionStart();
          int selEnd = page.getSelectionEnd();
          return new Anchor[] {
              page.createAnchor(selStart),
              page.createAnchor(selEnd)
          };
        } else {
          return new Anchor[] {
              page.createAnchor(page.getCaretOffset())
          };
        }
      } catch (BadLocationException e) {
        // Should not happen, but no selection will be restored.
      }
    }
    return null;
  }
  
  private static void restoreAnchors(WSEditorPage ep, Anchor[] anchors) {
    if (anchors != null && anchors.length > 0 && anchors[0] != null && ep instanceof WSTextBasedEditorPage) {
      WSTextBasedEditorPage page = (WSTextBasedEditorPage) ep;
      
      // Restore the selection
      try {
        int ao = page.getOffsetForAnchor(anchors[0]);
        // Only offsets above 0 are restored; the selection end is applied only when it also
        // resolves above 0.
        if (ao > 0) {
          page.setCaretPosition(ao);

          if(anchors.length > 1) {
            int secondOffset = page.getOffsetForAnchor(anchors[1]);
            if(secondOffset > 0) {
              page.select(ao, secondOffset);
            }
          }
        }
      } catch (BadLocationException e) {
        // This should not happen, but the caret and selection was not restored.
      }
      // Move caret into view
      page.scrollCaretToVisible();
    }
  }

  /**
   * Left editor, that will hold the current content.
   */
  private static WSEditor leftEditor;
  
  /**
   * Right editor, that will hold the modified content.
   */
  private static WSEditor rightEditor;
  
  /**
   * Flag that controls if the preview was applied by the user.
   */
  private static boolean changesAppliedDuringPreview = false;
}
