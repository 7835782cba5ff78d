/* Part of the desktop host stand-in: the desktop host's workspace (editors, views, menus, actions, options
   persisted to a file, the host's dialogs). Options, encryption and translations come from the web host's workspace. */
package com.valtevik.positron.stubs.desktop;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.stubs.web.HostObjects;
import com.valtevik.positron.stubs.web.WebWorkspace;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

import ro.sync.document.DocumentPositionedInfo;
import ro.sync.exml.plugin.option.OptionPagePluginExtension;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.application.ApplicationType;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.images.ImageUtilities;
import ro.sync.exml.workspace.api.listeners.WSEditorChangeListener;
import ro.sync.exml.workspace.api.results.ResultsManager;
import ro.sync.exml.workspace.api.results.ResultsTabEventHandler;
import ro.sync.exml.workspace.api.results.ResultsTabPopUpMenuCustomizer;
import ro.sync.exml.workspace.api.standalone.MenuBarCustomizer;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.standalone.ViewComponentCustomizer;
import ro.sync.exml.workspace.api.standalone.actions.ActionsProvider;
import ro.sync.exml.workspace.api.standalone.actions.MenusAndToolbarsContributorCustomizer;
import ro.sync.exml.workspace.api.standalone.project.ProjectController;
import ro.sync.exml.workspace.api.standalone.project.ProjectPopupMenuCustomizer;
import ro.sync.exml.workspace.api.util.ColorTheme;
import ro.sync.exml.workspace.api.util.UtilAccess;
import ro.sync.exml.workspace.api.util.XMLUtilAccess;

/**
 * The desktop host's workspace, handed to the plugin as its StandalonePluginWorkspace.
 */
public class DesktopWorkspace extends WebWorkspace {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final StandalonePluginWorkspace host = HostObjects.implement(this, StandalonePluginWorkspace.class);
  private final Map<URL, DesktopEditor> editors = new LinkedHashMap<>();
  private final List<WSEditorChangeListener> editorChangeListeners = new ArrayList<>();
  private final List<MenuBarCustomizer> menuBarCustomizers = new ArrayList<>();
  private final List<ViewComponentCustomizer> viewCustomizers = new ArrayList<>();
  private final List<MenusAndToolbarsContributorCustomizer> popupCustomizers = new ArrayList<>();
  private final List<ProjectPopupMenuCustomizer> projectPopupCustomizers = new ArrayList<>();
  private final Map<String, Action> actions = new HashMap<>();
  private final Map<String, Object> globalProperties = new HashMap<>();
  private final Map<String, Object> persistentObjects = new HashMap<>();
  private final List<OptionPagePluginExtension> optionPages = new ArrayList<>();
  private final List<String> shownMessages = new ArrayList<>();
  private final Results results = new Results();
  private final List<URIResolver> uriResolvers = new ArrayList<>();
  private DesktopWindow window;

  /**
   * @param optionsFile The properties file the options are kept in.
   */
  public DesktopWorkspace(File optionsFile) throws IOException {
    super(optionsFile.getAbsoluteFile().getParentFile(), optionsFile);
  }

  /**
   * @return The host workspace object.
   */
  public StandalonePluginWorkspace getStandaloneHost() {
    return host;
  }

  void setWindow(DesktopWindow window) {
    this.window = window;
  }

  /**
   * Sets a property of the host's global options (such as accepting every certificate).
   */
  public void setGlobalObjectProperty(String key, Object value) {
    globalProperties.put(key, value);
  }

  @Override
  public Object getGlobalObjectProperty(String key) {
    return globalProperties.get(key);
  }

  @Override
  public String getApplicationName() {
    return "XML Editor (desktop stand-in)";
  }

  @Override
  public String getVersion() {
    return "27.0";
  }

  public ApplicationType getApplicationType() {
    return ApplicationType.XML_EDITOR;
  }

  public String getUserInterfaceLanguage() {
    return "en_US";
  }

  public ColorTheme getColorTheme() {
    return () -> false;
  }

  /**
   * @return null: the stand-in host holds no licence, so it has no licence category.
   */
  public String getCategory() {
    return null;
  }

  /**
   * @return null: the stand-in host offers no validation.
   */
  public Object getValidationUtilAccess() {
    return null;
  }

  public ImageUtilities getImageUtilities() {
    return url -> url == null ? null : new ImageIcon(url);
  }

  @Override
  public UtilAccess getUtilAccess() {
    return HostObjects.implement(new DesktopUtil(), UtilAccess.class);
  }

  /**
   * The util access, with the members of the desktop host.
   */
  public class DesktopUtil extends Util {
    public String getContentType(String systemID) {
      return systemID != null && systemID.endsWith(".json") ? "application/json" : "text/xml";
    }

    public URL convertFileToURL(File file) throws MalformedURLException {
      return file.toURI().toURL();
    }

    public boolean isUnhandledBinaryResourceURL(URL url) {
      return isSupportedImageURL(url) || "pdf".equalsIgnoreCase(getExtension(url));
    }

    public String makeRelative(URL baseURL, URL childURL) {
      return baseURL.toString().startsWith(childURL.toString()) ? childURL.toString()
          : java.net.URI.create(baseURL.toString()).relativize(java.net.URI.create(childURL.toString())).toString();
    }
  }

  // The options the web workspace does not keep.

  public String[] getStringArrayOption(String key, String[] defaultValues) {
    String value = getOption(key, null);
    try {
      return value == null ? defaultValues : MAPPER.readValue(value, String[].class);
    } catch (JsonProcessingException e) {
      return defaultValues;
    }
  }

  public void setStringArrayOption(String key, String[] values) {
    try {
      setOption(key, values == null ? null : MAPPER.writeValueAsString(values));
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  public synchronized Object getPersistentObjectOption(String key, Object defaultValue) {
    return persistentObjects.getOrDefault(key, defaultValue);
  }

  public synchronized void setPersistentObjectOption(String key, Object value) {
    persistentObjects.put(key, value);
  }

  // Editors.

  /**
   * Opens the file in an editor, or selects its editor.
   */
  public boolean open(URL url) {
    DesktopEditor editor = editors.get(url);
    if (editor == null) {
      boolean veto = editorChangeListeners.stream().anyMatch(l -> !l.editorAboutToBeOpenedVeto(url));
      if (veto) {
        return false;
      }
      String content;
      try (InputStream in = url.openStream()) {
        content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      } catch (IOException e) {
        showErrorMessage("Cannot open " + url + ": " + e.getMessage());
        return false;
      }
      editor = new DesktopEditor(this, url, content);
      editors.put(url, editor);
      if (window != null) {
        window.addEditor(editor);
      }
      fireEditorEvent(l -> l.editorOpened(url));
    }
    select(editor);
    return true;
  }

  public boolean open(URL url, String imposedEditorPage) {
    boolean opened = open(url);
    if (opened && imposedEditorPage != null) {
      editors.get(url).changePage(imposedEditorPage);
    }
    return opened;
  }

  public boolean open(URL url, String imposedEditorPage, String imposedContentType) {
    return open(url, imposedEditorPage);
  }

  /**
   * Makes the editor the current one.
   */
  public void select(DesktopEditor editor) {
    if (window != null) {
      window.selectEditor(editor);
    }
    fireEditorEvent(l -> l.editorSelected(editor.getEditorLocation()));
    fireEditorEvent(l -> l.editorActivated(editor.getEditorLocation()));
  }

  /**
   * Closes the editor.
   */
  public void close(DesktopEditor editor) {
    URL url = editor.getEditorLocation();
    if (editorChangeListeners.stream().allMatch(l -> l.editorAboutToBeClosed(url))) {
      editors.remove(url);
      if (window != null) {
        window.removeEditor(editor);
      }
      fireEditorEvent(l -> l.editorClosed(url));
    }
  }

  /**
   * @return The editors, in the order they were opened.
   */
  public List<DesktopEditor> getEditors() {
    return new ArrayList<>(editors.values());
  }

  /**
   * @return The current editor, or null.
   */
  public DesktopEditor getCurrentEditor() {
    return window != null ? window.getSelectedEditor() : editors.values().stream().reduce((a, b) -> b).orElse(null);
  }

  public WSEditor getCurrentEditorAccess(int editingArea) {
    DesktopEditor editor = editingArea == PluginWorkspace.MAIN_EDITING_AREA ? getCurrentEditor() : null;
    return editor == null ? null : editor.getHost();
  }

  public WSEditor getEditorAccess(URL location, int editingArea) {
    DesktopEditor editor = editingArea == PluginWorkspace.MAIN_EDITING_AREA ? editors.get(location) : null;
    return editor == null ? null : editor.getHost();
  }

  public URL[] getAllEditorLocations(int editingArea) {
    return editingArea == PluginWorkspace.MAIN_EDITING_AREA ? editors.keySet().toArray(new URL[0]) : new URL[0];
  }

  /**
   * Opens a new, untitled document (kept in a temporary file) with the given content.
   */
  public URL createNewEditor(String extension, String contentType, String content) {
    try {
      File file = File.createTempFile("Untitled", extension.startsWith(".") ? extension : "." + extension);
      file.deleteOnExit();
      Files.writeString(file.toPath(), content == null ? "" : content, StandardCharsets.UTF_8);
      URL url = file.toURI().toURL();
      return open(url) ? url : null;
    } catch (IOException e) {
      showErrorMessage(e.getMessage());
      return null;
    }
  }

  public void addEditorChangeListener(WSEditorChangeListener listener, int editingArea) {
    if (editingArea == PluginWorkspace.MAIN_EDITING_AREA) {
      editorChangeListeners.add(listener);
    }
  }

  public void removeEditorChangeListener(WSEditorChangeListener listener, int editingArea) {
    editorChangeListeners.remove(listener);
  }

  void fireEditorEvent(Consumer<WSEditorChangeListener> event) {
    new ArrayList<>(editorChangeListeners).forEach(event);
  }

  public void openInExternalApplication(URL url, boolean isDirectory) {
    showInformationMessage("Open in an external application: " + url);
  }

  // Views, menus, actions.

  public void addMenuBarCustomizer(MenuBarCustomizer customizer) {
    menuBarCustomizers.add(customizer);
  }

  public void addViewComponentCustomizer(ViewComponentCustomizer customizer) {
    viewCustomizers.add(customizer);
  }

  public void addMenusAndToolbarsContributorCustomizer(MenusAndToolbarsContributorCustomizer customizer) {
    popupCustomizers.add(customizer);
  }

  List<MenuBarCustomizer> getMenuBarCustomizers() {
    return menuBarCustomizers;
  }

  List<ViewComponentCustomizer> getViewCustomizers() {
    return viewCustomizers;
  }

  List<MenusAndToolbarsContributorCustomizer> getPopupCustomizers() {
    return popupCustomizers;
  }

  public void showView(String viewID, boolean requestFocus) {
    if (window != null) {
      window.showView(viewID);
    }
  }

  public ActionsProvider getActionsProvider() {
    return HostObjects.implement(this, ActionsProvider.class);
  }

  /**
   * Registers the action: its shortcut works in the whole window.
   */
  public void registerAction(String actionID, Action action, String defaultShortcut) {
    actions.put(actionID, action);
    KeyStroke keyStroke = defaultShortcut == null ? null : KeyStroke.getKeyStroke(defaultShortcut.replace("M1", "ctrl").replace("M2", "shift").replace("M3", "alt"));
    if (keyStroke != null && window != null) {
      window.bindShortcut(actionID, keyStroke, action);
    }
  }

  public void unregisterAction(String actionID) {
    actions.remove(actionID);
  }

  /**
   * @return The ID of the registered action the component (a menu item or a button) runs, or null.
   */
  public String getActionID(Component component) {
    Action action = component instanceof javax.swing.AbstractButton ? ((javax.swing.AbstractButton) component).getAction() : null;
    return actions.entrySet().stream().filter(e -> e.getValue() == action).map(Map.Entry::getKey).findFirst().orElse(null);
  }

  public ProjectController getProjectManager() {
    return HostObjects.implement(this, ProjectController.class);
  }

  /**
   * @return No files are selected: the stand-in has no project view.
   */
  public File[] getSelectedFiles() {
    return new File[0];
  }

  public URL getCurrentProjectURL() {
    return null;
  }

  public void addProjectChangeListener(ro.sync.exml.workspace.api.standalone.project.ProjectChangeListener listener) {
    // The stand-in's project never changes.
  }

  public void addPopUpMenuCustomizer(ProjectPopupMenuCustomizer customizer) {
    projectPopupCustomizers.add(customizer);
  }

  public void refreshFolders(File[] folders) {
    // The stand-in has no project view to refresh.
  }

  public XMLUtilAccess getXMLUtilAccess() {
    return HostObjects.implement(this, XMLUtilAccess.class);
  }

  public synchronized void addPriorityURIResolver(URIResolver resolver) {
    uriResolvers.add(0, resolver);
  }

  /**
   * Resolves the reference as the host's catalog does: the plugins' resolvers first.
   *
   * @return The resolved source, or null when no resolver knows the reference.
   */
  public synchronized Source resolve(String href, String base) throws TransformerException {
    for (URIResolver resolver : uriResolvers) {
      Source source = resolver.resolve(href, base);
      if (source != null) {
        return source;
      }
    }
    return null;
  }

  public ResultsManager getResultsManager() {
    return HostObjects.implement(results, ResultsManager.class);
  }

  /**
   * The results of the stand-in host: kept per tab, none selected (the stand-in shows no results view).
   */
  public static class Results {
    private final Map<String, List<DocumentPositionedInfo>> byTab = new HashMap<>();
    private final List<Object> customizersAndHandlers = new ArrayList<>();

    public synchronized void addResult(String tabKey, DocumentPositionedInfo result, ResultsManager.ResultType resultType,
        boolean highlightInEditor, boolean showTab) {
      byTab.computeIfAbsent(tabKey, k -> new ArrayList<>()).add(result);
    }

    public List<DocumentPositionedInfo> getSelectedResults(String tabKey) {
      return new ArrayList<>();
    }

    public void addPopUpMenuCustomizer(String tabKey, ResultsTabPopUpMenuCustomizer customizer) {
      customizersAndHandlers.add(customizer);
    }

    public void removePopUpMenuCustomizer(String tabKey, ResultsTabPopUpMenuCustomizer customizer) {
      customizersAndHandlers.remove(customizer);
    }

    public void addEventHandler(String tabKey, ResultsTabEventHandler handler) {
      customizersAndHandlers.add(handler);
    }

    public void removeEventHandler(String tabKey, ResultsTabEventHandler handler) {
      customizersAndHandlers.remove(handler);
    }
  }

  // Option pages.

  void addOptionPage(OptionPagePluginExtension page) {
    optionPages.add(page);
  }

  /**
   * @return The option pages of the plugins.
   */
  public List<OptionPagePluginExtension> getOptionPages() {
    return optionPages;
  }

  public void showPreferencesPages(String[] pageKeys, String initialPageKey, boolean showChildrenOfInitialPage) {
    if (window != null) {
      window.showPreferences(initialPageKey);
    }
  }

  // The host's dialogs.

  /**
   * @return The messages shown to the user so far.
   */
  public synchronized List<String> getShownMessages() {
    return new ArrayList<>(shownMessages);
  }

  private void message(String message, int type) {
    synchronized (this) {
      shownMessages.add(message);
    }
    if (window != null) {
      javax.swing.SwingUtilities.invokeLater(() -> {
        JDialog dialog = new JOptionPane(message, type).createDialog(window.getFrame(), window.getFrame().getTitle());
        dialog.setModal(false);
        dialog.setVisible(true);
      });
    }
  }

  public void showErrorMessage(String message) {
    message(message, JOptionPane.ERROR_MESSAGE);
  }

  public void showErrorMessage(String message, Exception exception) {
    message(message, JOptionPane.ERROR_MESSAGE);
  }

  public void showInformationMessage(String message) {
    message(message, JOptionPane.INFORMATION_MESSAGE);
  }

  public void showWarningMessage(String message) {
    message(message, JOptionPane.WARNING_MESSAGE);
  }

  public Object getParentFrame() {
    return window == null ? null : window.getFrame();
  }

  public int showConfirmDialog(String title, String message, String[] buttonNames, int[] buttonIds) {
    int chosen = JOptionPane.showOptionDialog(window == null ? null : window.getFrame(), message, title,
        JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, buttonNames, buttonNames[0]);
    return chosen < 0 ? -1 : buttonIds[chosen];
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
    JFileChooser chooser = new JFileChooser(currentFile);
    chooser.setDialogTitle(title);
    int result = usedForSave ? chooser.showSaveDialog(window == null ? null : window.getFrame())
        : chooser.showOpenDialog(window == null ? null : window.getFrame());
    return result == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
  }

  public File chooseDirectory() {
    JFileChooser chooser = new JFileChooser();
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    return chooser.showOpenDialog(window == null ? null : window.getFrame()) == JFileChooser.APPROVE_OPTION
        ? chooser.getSelectedFile() : null;
  }

  /**
   * @return The frame the host's dialogs belong to.
   */
  JFrame getFrame() {
    return window == null ? null : window.getFrame();
  }

  /**
   * @return The view component shown for the ID, or null.
   */
  public JComponent getView(String viewID) {
    return window == null ? null : window.getView(viewID);
  }
}
