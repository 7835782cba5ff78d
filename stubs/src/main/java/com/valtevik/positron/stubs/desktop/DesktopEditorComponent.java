/* Part of the desktop host stand-in: an editor component (an editor that is not shown in the editing area) which
   plugins create to work on a file, and the host's factory that makes them. */
package com.valtevik.positron.stubs.desktop;

import com.valtevik.positron.stubs.web.HostObjects;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.swing.SwingUtilities;

import ro.sync.ecss.extensions.api.component.AuthorComponentException;
import ro.sync.ecss.extensions.api.component.AuthorComponentFactory;
import ro.sync.ecss.extensions.api.component.EditorComponentProvider;
import ro.sync.exml.workspace.api.editor.WSEditor;

/**
 * One editor component: a file loaded in an editor of its own, on the page asked for.
 */
public class DesktopEditorComponent {

  private final DesktopWorkspace workspace;
  private final String initialPage;
  private final EditorComponentProvider host = HostObjects.implement(this, EditorComponentProvider.class);
  private DesktopEditor editor;

  DesktopEditorComponent(DesktopWorkspace workspace, String initialPage) {
    this.workspace = workspace;
    this.initialPage = initialPage;
  }

  /**
   * @return The host's editor component provider.
   */
  public EditorComponentProvider getHost() {
    return host;
  }

  /**
   * Loads the file, from the reader when one is given.
   */
  public void load(URL url, Reader reader) throws AuthorComponentException {
    try {
      String content;
      if (reader != null) {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[8192];
        for (int read; (read = reader.read(buffer)) != -1;) {
          text.append(buffer, 0, read);
        }
        content = text.toString();
      } else {
        try (InputStream in = url.openStream()) {
          content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
      }
      Runnable create = () -> {
        editor = new DesktopEditor(workspace, url, content);
        editor.changePage(initialPage);
      };
      if (SwingUtilities.isEventDispatchThread()) {
        create.run();
      } else {
        SwingUtilities.invokeAndWait(create);
      }
    } catch (IOException | InvocationTargetException e) {
      throw new AuthorComponentException("Cannot load " + url + ": " + e.getMessage());
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new AuthorComponentException("Loading " + url + " was interrupted");
    }
  }

  public Component getEditorComponent() {
    return editor == null ? null : editor.getPages();
  }

  public WSEditor getWSEditorAccess() {
    return editor == null ? null : editor.getHost();
  }

  /**
   * The host's factory of editor components.
   */
  static class Factory extends AuthorComponentFactory {
    private final DesktopWorkspace workspace;

    Factory(DesktopWorkspace workspace) {
      this.workspace = workspace;
    }

    @Override
    public EditorComponentProvider createEditorComponentProvider(String[] allowedPages, String initialPage) {
      return new DesktopEditorComponent(workspace, initialPage).getHost();
    }

    @Override
    public void disposeEditorComponentProvider(EditorComponentProvider provider) {
      // The component holds nothing but its editor, which is dropped with it.
    }
  }
}
