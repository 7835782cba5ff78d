/* Part of the Eclipse host stand-in: the workspace handed to the plugin 010. Its options storage, util access and
   licence information are the plain ones of the web host stand-in; it adds the global properties and an editor area
   whose text page is an SWT StyledText holding the opened file. */
package com.valtevik.positron.stubs.eclipse;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.transform.URIResolver;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

import com.valtevik.positron.stubs.web.HostObjects;
import com.valtevik.positron.stubs.web.WebWorkspace;
import com.valtevik.workspace.api.eclipse.EclipsePluginWorkspace;

import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.listeners.WSEditorChangeListener;
import ro.sync.exml.workspace.api.license.LicenseInformationProvider;
import ro.sync.exml.workspace.api.options.WSOptionListener;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.util.UtilAccess;
import ro.sync.exml.workspace.api.util.XMLUtilAccess;
import ro.sync.exml.workspace.api.util.validation.ValidationUtilAccess;

/**
 * The workspace of the Eclipse host stand-in.
 */
public class EclipseWorkspace {

  private static final ObjectMapper JSON = new ObjectMapper();
  private final WebWorkspace base;
  private final WSOptionsStorage options;
  private final Map<String, Object> globalProperties = new HashMap<>();
  private final Map<String, Object> objectOptions = new HashMap<>();
  private final EclipsePluginWorkspace host = HostObjects.implement(this, EclipsePluginWorkspace.class);
  private StyledText currentText;
  private URL currentLocation;
  private EclipseTextEditor currentEditor;
  private Composite editorArea;
  private final List<URIResolver> uriResolvers = new ArrayList<>();
  private final List<WSEditorChangeListener> editorChangeListeners = new ArrayList<>();

  /**
   * @param optionsFile The properties file the options are kept in.
   */
  public EclipseWorkspace(File optionsFile) throws IOException {
    File dataDir = optionsFile.getAbsoluteFile().getParentFile();
    base = new WebWorkspace(dataDir, optionsFile);
    options = HostObjects.implement(new Options(), WSOptionsStorage.class);
    PluginWorkspaceProvider.setPluginWorkspace(host);
  }

  /**
   * @return The host workspace object.
   */
  public EclipsePluginWorkspace getHost() {
    return host;
  }

  public WSOptionsStorage getOptionsStorage() {
    return options;
  }

  /**
   * The options storage: the web host stand-in's, with string arrays kept as JSON arrays.
   */
  public class Options {
    private final WSOptionsStorage plain = base.getOptionsStorage();

    public String getOption(String key, String defaultValue) {
      return plain.getOption(key, defaultValue);
    }

    public void setOption(String key, String value) {
      plain.setOption(key, value);
    }

    public void addOptionListener(WSOptionListener listener) {
      plain.addOptionListener(listener);
    }

    public void removeOptionListener(WSOptionListener listener) {
      plain.removeOptionListener(listener);
    }

    public String[] getStringArrayOption(String key, String[] defaultValues) throws IOException {
      String value = plain.getOption(key, null);
      return value == null ? defaultValues : JSON.readValue(value, String[].class);
    }

    public void setStringArrayOption(String key, String[] values) throws IOException {
      plain.setOption(key, values == null ? null : JSON.writeValueAsString(values));
    }

    /** Object options live as long as the host runs. */
    public Object getPersistentObjectOption(String key, Object defaultValue) {
      return objectOptions.getOrDefault(key, defaultValue);
    }

    public void setPersistentObjectOption(String key, Object value) {
      objectOptions.put(key, value);
    }
  }

  public UtilAccess getUtilAccess() {
    return base.getUtilAccess();
  }

  /**
   * @return The host's licence information: the stand-in host holds no licence, no component and no category.
   */
  public LicenseInformationProvider getLicenseInformationProvider() {
    return HostObjects.implement(new Object() {
      public List<String> getComponents() {
        return List.of();
      }

      public String getCategory() {
        return null;
      }
    }, LicenseInformationProvider.class);
  }

  public String getApplicationName() {
    return "Eclipse host stand-in";
  }

  public String getVersion() {
    return EclipseHost.HOST_VERSION;
  }

  public Object getGlobalObjectProperty(String key) {
    return globalProperties.get(key);
  }

  public void setGlobalObjectProperty(String key, Object value) {
    globalProperties.put(key, value);
  }

  /**
   * Open a file in the editor area: its text page is a StyledText holding the file's text.
   *
   * @param editorArea The editor area.
   * @param location   The file.
   */
  public void open(Composite editorArea, URL location) throws IOException {
    StyledText previousText = currentText;
    currentText = new StyledText(editorArea, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
    currentEditor = new EclipseTextEditor(location, currentText,
        new String(Files.readAllBytes(Paths.get(URLs.toURI(location))), StandardCharsets.UTF_8));
    currentLocation = location;
    for (WSEditorChangeListener listener : new ArrayList<>(editorChangeListeners)) {
      listener.editorOpened(location);
      listener.editorActivated(location);
    }
    if (previousText != null) {
      previousText.dispose();
    }
    editorArea.layout(true, true);
  }

  /**
   * The editing area is ignored in this stub, so a listener added for any area joins one list and
   * hears of every open, unlike the workspace API, which keeps listeners per editing area.
   */
  public void addEditorChangeListener(WSEditorChangeListener listener, int editingArea) {
    editorChangeListeners.add(listener);
  }

  public void removeEditorChangeListener(WSEditorChangeListener listener, int editingArea) {
    editorChangeListeners.remove(listener);
  }

  public WSEditor getCurrentEditorAccess(int editingArea) {
    return editingArea == PluginWorkspace.MAIN_EDITING_AREA && currentEditor != null ? currentEditor.getHost() : null;
  }

  public WSEditor getEditorAccess(URL location, int editingArea) {
    WSEditor current = getCurrentEditorAccess(editingArea);
    return current != null && location != null && location.toString().equals(currentLocation.toString()) ? current : null;
  }

  /**
   * @param editorArea The editor area where files are opened.
   */
  public void setEditorArea(Composite editorArea) {
    this.editorArea = editorArea;
  }

  public boolean open(URL url) {
    return ui(() -> {
      try {
        open(editorArea, url);
        return true;
      } catch (IOException e) {
        showErrorMessage(e.getMessage());
        return false;
      }
    });
  }

  /**
   * The imposed page and content type are ignored in this stub, so the file always opens as plain
   * text, unlike the workspace API, which opens it on the imposed page.
   */
  public boolean open(URL url, String imposedEditorPage) {
    return open(url);
  }

  public boolean open(URL url, String imposedEditorPage, String imposedContentType) {
    return open(url);
  }

  public URL createNewEditor(String extension, String contentType, String content) throws IOException {
    File file = File.createTempFile("untitled", extension.startsWith(".") ? extension : "." + extension);
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    URL url = file.toURI().toURL();
    return open(url) ? url : null;
  }

  /**
   * @return The XML utilities: they keep the URI resolvers the plugin registers.
   */
  public XMLUtilAccess getXMLUtilAccess() {
    return HostObjects.implement(new Object() {
      public void addPriorityURIResolver(URIResolver resolver) {
        uriResolvers.add(0, resolver);
      }
    }, XMLUtilAccess.class);
  }

  public String getUserInterfaceLanguage() {
    return "en_US";
  }

  /** The host offers no validation. */
  public ValidationUtilAccess getValidationUtilAccess() {
    return null;
  }

  /**
   * This stub gives null, unlike the workspace API, which returns the host's parent window.
   */
  public Object getParentFrame() {
    return null;
  }

  public void showErrorMessage(String message) {
    ui(() -> {
      MessageDialog.openError(null, "Error", message);
      return null;
    });
  }

  /**
   * The exception is ignored in this stub, and only the message is shown.
   */
  public void showErrorMessage(String message, Exception exception) {
    showErrorMessage(message);
  }

  public void showInformationMessage(String message) {
    ui(() -> {
      MessageDialog.openInformation(null, "Information", message);
      return null;
    });
  }

  public void showWarningMessage(String message) {
    ui(() -> {
      MessageDialog.openWarning(null, "Warning", message);
      return null;
    });
  }

  /**
   * @return The id of the button pressed, -1 when the dialog is closed otherwise.
   */
  public int showConfirmDialog(String title, String message, String[] buttonNames, int[] buttonIds) {
    return ui(() -> {
      int index = new MessageDialog(null, title, null, message, MessageDialog.QUESTION, 0, buttonNames).open();
      return index >= 0 && index < buttonIds.length ? buttonIds[index] : -1;
    });
  }

  public int showWarningDialog(String title, String message, String[] buttonNames, int[] buttonIds) {
    return showConfirmDialog(title, message, buttonNames, buttonIds);
  }

  public File chooseFile(String title, String[] allowedExtensions, String filterDescr) {
    return chooseFile(null, title, allowedExtensions, filterDescr, false);
  }

  public File chooseFile(String title, String[] allowedExtensions, String filterDescr, boolean usedForSave) {
    return chooseFile(null, title, allowedExtensions, filterDescr, usedForSave);
  }

  public File chooseFile(File currentFile, String title, String[] allowedExtensions, String filterDescr, boolean usedForSave) {
    return ui(() -> {
      FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell() != null
          ? Display.getDefault().getActiveShell() : new Shell(), usedForSave ? SWT.SAVE : SWT.OPEN);
      dialog.setText(title);
      if (allowedExtensions != null) {
        dialog.setFilterExtensions(new String[] {"*." + String.join(";*.", allowedExtensions)});
      }
      if (currentFile != null) {
        dialog.setFileName(currentFile.getPath());
      }
      String chosen = dialog.open();
      return chosen != null ? new File(chosen) : null;
    });
  }

  /**
   * Runs on the display thread and waits for the result.
   */
  private static <T> T ui(java.util.function.Supplier<T> task) {
    Display display = Display.getDefault();
    if (display.getThread() == Thread.currentThread()) {
      return task.get();
    }
    Object[] result = new Object[1];
    display.syncExec(() -> result[0] = task.get());
    @SuppressWarnings("unchecked")
    T value = (T) result[0];
    return value;
  }

  public URL[] getAllEditorLocations(int editingArea) {
    // The stub keeps one editor at a time, because opening a file disposes the previous text
    // widget. This gives at most one location, unlike the workspace API, which lists every open
    // editor.
    return getCurrentEditorAccess(editingArea) != null ? new URL[] {currentLocation} : new URL[0];
  }

  /**
   * @return The location of the file in the editor area, or null.
   */
  public URL getCurrentLocation() {
    return currentLocation;
  }

  /**
   * Turns URLs into URIs.
   */
  private static final class URLs {
    static java.net.URI toURI(URL url) throws IOException {
      try {
        return url.toURI();
      } catch (java.net.URISyntaxException e) {
        throw new IOException(e.getMessage(), e);
      }
    }
  }
}
