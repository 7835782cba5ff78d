/* Part of the desktop host stand-in: the desktop host's workspace (editors, views, menus, actions, options
   persisted to a file, the host's dialogs). Options, encryption and translations come from the web host's workspace. */
package com.valtevik.positron.stubs.desktop;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valtevik.positron.stubs.web.HostObjects;
import com.valtevik.positron.stubs.web.WebWorkspace;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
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
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.Xslt30Transformer;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import ro.sync.document.DocumentPositionedInfo;
import ro.sync.exml.plugin.option.OptionPagePluginExtension;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.ai.AIAccess;
import ro.sync.exml.workspace.api.ai.AIAccessProvider;
import ro.sync.exml.workspace.api.application.ApplicationType;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.images.ImageUtilities;
import ro.sync.exml.workspace.api.listeners.BatchOperationInfo;
import ro.sync.exml.workspace.api.listeners.BatchOperationsListener;
import ro.sync.exml.workspace.api.listeners.WSEditorChangeListener;
import ro.sync.exml.workspace.api.options.ExternalPersistentObject;
import ro.sync.exml.workspace.api.results.ResultsManager;
import ro.sync.exml.workspace.api.results.ResultsTabEventHandler;
import ro.sync.exml.workspace.api.results.ResultsTabPopUpMenuCustomizer;
import ro.sync.exml.workspace.api.standalone.DiffAndMergeTools;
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
import ro.sync.exml.workspace.api.util.validation.ValidationUtilAccess;

/**
 * The desktop host's workspace, handed to the plugin as its StandalonePluginWorkspace.
 */
public class DesktopWorkspace extends WebWorkspace {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final StandalonePluginWorkspace host = HostObjects.implement(this, StandalonePluginWorkspace.class,
      DiffAndMergeTools.class);
  private final Map<URL, DesktopEditor> editors = new LinkedHashMap<>();
  private final List<WSEditorChangeListener> editorChangeListeners = new ArrayList<>();
  private final List<WSEditorChangeListener> mapsChangeListeners = new ArrayList<>();
  private final List<MenuBarCustomizer> menuBarCustomizers = new ArrayList<>();
  private final List<ViewComponentCustomizer> viewCustomizers = new ArrayList<>();
  private final List<MenusAndToolbarsContributorCustomizer> popupCustomizers = new ArrayList<>();
  private final List<ProjectPopupMenuCustomizer> projectPopupCustomizers = new ArrayList<>();
  private File[] selectedFiles = new File[0];
  private final Map<String, Action> actions = new HashMap<>();
  private final Map<String, Object> globalProperties = new HashMap<>();
  private final List<OptionPagePluginExtension> optionPages = new ArrayList<>();
  private final List<String> shownMessages = new ArrayList<>();
  private final Results results = new Results();
  private final List<URIResolver> uriResolvers = new ArrayList<>();
  private final DesktopMapsManager maps = new DesktopMapsManager(this);
  private DesktopWindow window;
  private final AIAccessProvider aiAccessProvider = new AIAccessHolder();
  private final Processor saxon = new Processor(false);
  private final List<ExtensionFunctionDefinition> xpathFunctions = new ArrayList<>();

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
   * @return The host's validation: well-formedness checked by the JDK's parser.
   */
  public ValidationUtilAccess getValidationUtilAccess() {
    return HostObjects.implement(new DesktopValidation(), ValidationUtilAccess.class);
  }

  public AIAccessProvider getAIAccessProvider() {
    return aiAccessProvider;
  }

  /**
   * Holds the AI that the host's application API calls, as the plugin installs it.
   */
  public static class AIAccessHolder implements AIAccessProvider {
    private AIAccess access;

    @Override
    public void setAIAccess(AIAccess access) {
      this.access = access;
    }

    @Override
    public AIAccess getAIAccess() {
      return access;
    }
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
    @Override
    public Reader createReader(URL url, String defaultEncoding) throws IOException {
      // A map opened in the DITA Maps Manager is read from its editor, which holds the changes the map tools made.
      WSEditor map = getEditorAccess(url, PluginWorkspace.DITA_MAPS_EDITING_AREA);
      return map == null ? super.createReader(url, defaultEncoding) : map.createContentReader();
    }

    public URL convertFileToURL(File file) throws MalformedURLException {
      return file.toURI().toURL();
    }

    public boolean isUnhandledBinaryResourceURL(URL url) {
      return isSupportedImageURL(url) || "pdf".equalsIgnoreCase(getExtension(url));
    }

    /**
     * With no file named, the variables are expanded for the current editor's file: its folder is the stand-in's
     * project, as for the project indexer.
     */
    @Override
    public String expandEditorVariables(String pattern, URL currentEditedFileURL) {
      DesktopEditor editor = getCurrentEditor();
      return super.expandEditorVariables(pattern,
          currentEditedFileURL == null && editor != null ? editor.getEditorLocation() : currentEditedFileURL);
    }

    public String makeRelative(URL baseURL, URL childURL) {
      return ro.sync.basic.util.URLUtil.makeRelative(baseURL, childURL);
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

  /**
   * @return A new object of the stored class, with the stored values of its persistent fields, or the default value.
   */
  @SuppressWarnings("unchecked")
  public Object getPersistentObjectOption(String key, Object defaultValue) {
    String value = getOption(key, null);
    if (value == null) {
      return defaultValue;
    }
    try {
      JsonNode stored = MAPPER.readTree(value);
      ClassLoader loader = defaultValue != null ? defaultValue.getClass().getClassLoader()
          : Thread.currentThread().getContextClassLoader();
      java.lang.reflect.Constructor<?> constructor = Class.forName(stored.get("class").asText(), true, loader)
          .getDeclaredConstructor();
      constructor.setAccessible(true);
      Object object = constructor.newInstance();
      for (Map.Entry<String, JsonNode> entry : (Iterable<Map.Entry<String, JsonNode>>) stored.get("fields")::fields) {
        Field field = persistentFields(object).stream().filter(f -> f.getName().equals(entry.getKey())).findFirst()
            .orElseThrow();
        Object fieldValue = MAPPER.convertValue(entry.getValue(), MAPPER.constructType(field.getGenericType()));
        Object current = field.get(object);
        if (current instanceof Map && fieldValue != null) {
          // The map the object made keeps its own kind (such as its eviction rule).
          ((Map<Object, Object>) current).clear();
          ((Map<Object, Object>) current).putAll((Map<Object, Object>) fieldValue);
        } else {
          field.set(object, fieldValue);
        }
      }
      return object;
    } catch (IOException | ReflectiveOperationException e) {
      return defaultValue;
    }
  }

  /**
   * Keeps the object's persistent fields (all but the static, transient and the ones it names as not persistent) in
   * the options file.
   */
  public void setPersistentObjectOption(String key, Object value) {
    if (value == null) {
      setOption(key, null);
      return;
    }
    ObjectNode fields = MAPPER.createObjectNode();
    try {
      for (Field field : persistentFields(value)) {
        fields.set(field.getName(), MAPPER.valueToTree(field.get(value)));
      }
    } catch (IllegalAccessException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
    setOption(key, MAPPER.createObjectNode().put("class", value.getClass().getName()).set("fields", fields).toString());
  }

  private static List<Field> persistentFields(Object object) {
    List<String> notPersistent = object instanceof ExternalPersistentObject
        ? Arrays.asList(((ExternalPersistentObject) object).getNotPersistentFieldNames()) : List.of();
    List<Field> fields = new ArrayList<>();
    for (Class<?> type = object.getClass(); type != Object.class; type = type.getSuperclass()) {
      for (Field field : type.getDeclaredFields()) {
        int modifiers = field.getModifiers();
        if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()
            && !notPersistent.contains(field.getName())) {
          field.setAccessible(true);
          fields.add(field);
        }
      }
    }
    return fields;
  }

  // Editors.

  /**
   * Opens the file in an editor, or selects its editor.
   */
  public boolean open(URL url) {
    if (url.getPath().endsWith(".ditamap")) {
      // The host opens a map in the DITA Maps Manager.
      boolean known = maps.getEditor(url) != null;
      boolean opened = maps.open(url);
      if (opened && window != null) {
        window.showMaps(maps.getComponent());
      }
      if (opened && !known) {
        new ArrayList<>(mapsChangeListeners).forEach(l -> l.editorOpened(url));
      }
      return opened;
    }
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
    if (opened && imposedEditorPage != null && editors.containsKey(url)) {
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
    if (editingArea == PluginWorkspace.DITA_MAPS_EDITING_AREA) {
      return maps.getCurrentEditor();
    }
    DesktopEditor editor = editingArea == PluginWorkspace.MAIN_EDITING_AREA ? getCurrentEditor() : null;
    return editor == null ? null : editor.getHost();
  }

  public WSEditor getEditorAccess(URL location, int editingArea) {
    if (editingArea == PluginWorkspace.DITA_MAPS_EDITING_AREA) {
      return maps.getEditor(location);
    }
    DesktopEditor editor = editingArea == PluginWorkspace.MAIN_EDITING_AREA ? editors.get(location) : null;
    return editor == null ? null : editor.getHost();
  }

  /**
   * @return An editor component on a file, not shown in the editing area.
   */
  public ro.sync.ecss.extensions.api.component.EditorComponentProvider createEditorComponentProvider(String[] allowedPages,
      String initialPage) {
    return new DesktopEditorComponent.Factory(this).createEditorComponentProvider(allowedPages, initialPage);
  }

  /**
   * @return The host's preview of the changes of several files: the files whose changes the user kept, or null.
   */
  public List<URL> openPreviewDialog(String title, String acceptButtonText, LinkedHashMap<URL, URL> filesToPreview) {
    return DesktopPreviewDialog.show(getFrame(), title, acceptButtonText, filesToPreview);
  }

  /**
   * @return The host's comparison of two texts.
   */
  public ro.sync.exml.workspace.api.util.CompareUtilAccess getCompareUtilAccess() {
    return () -> DesktopDiff.PERFORMER;
  }

  /**
   * Opens the host's diff window on the two files.
   *
   * @return The window, or null when a file cannot be read.
   */
  public Object openDiffFilesApplication(String leftTitle, URL leftURL, String rightTitle, URL rightURL, URL ancestorURL,
      boolean autoSave) {
    try {
      return DesktopDiff.open(this, leftTitle, leftURL, rightTitle, rightURL);
    } catch (IOException e) {
      showErrorMessage("Cannot compare " + leftURL + " with " + rightURL + ": " + e.getMessage());
      return null;
    }
  }

  /**
   * @return The host's listener of changes made to many files at once: an opened editor of a changed file reloads it.
   */
  public BatchOperationsListener getBatchOperationsListenersAccess() {
    return new BatchOperationsListener() {
      @Override
      public void operationAboutToStart(BatchOperationInfo info) {
        // Nothing to prepare.
      }

      @Override
      public void aboutToModifyResource(BatchOperationInfo info, URL resource) {
        // The file is read again once it is modified.
      }

      @Override
      public void resourceModified(BatchOperationInfo info, URL resource) {
        DesktopEditor editor = editors.get(resource);
        if (editor != null) {
          try (InputStream in = resource.openStream()) {
            editor.reloadContent(new java.io.StringReader(new String(in.readAllBytes(), StandardCharsets.UTF_8)), true);
            editor.setModified(false);
          } catch (IOException e) {
            showErrorMessage("Cannot reload " + resource + ": " + e.getMessage());
          }
        }
      }

      @Override
      public void operationFinished(BatchOperationInfo info) {
        // Nothing to end.
      }
    };
  }

  public URL[] getAllEditorLocations(int editingArea) {
    return editingArea == PluginWorkspace.MAIN_EDITING_AREA ? editors.keySet().toArray(new URL[0])
        : editingArea == PluginWorkspace.DITA_MAPS_EDITING_AREA ? maps.getLocations() : new URL[0];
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
    } else if (editingArea == PluginWorkspace.DITA_MAPS_EDITING_AREA) {
      mapsChangeListeners.add(listener);
    }
  }

  public void removeEditorChangeListener(WSEditorChangeListener listener, int editingArea) {
    editorChangeListeners.remove(listener);
    mapsChangeListeners.remove(listener);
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
   * Selects the files (and folders) of the project, as the user does in the project view.
   */
  public void setSelectedFiles(File... files) {
    selectedFiles = files.clone();
  }

  /**
   * @return The selected files of the project.
   */
  public File[] getSelectedFiles() {
    return selectedFiles.clone();
  }

  /**
   * @return The project view's context menu on the selected files: the host's Refactoring submenu, then what the
   *         plugins add.
   */
  public JPopupMenu createProjectPopupMenu() {
    JPopupMenu popup = new JPopupMenu();
    popup.add(createRefactoringMenu("Project/Refactoring"));
    new ArrayList<>(projectPopupCustomizers).forEach(c -> c.customizePopUpMenu(popup));
    return popup;
  }

  /**
   * @return The host's Refactoring submenu of a context menu, its action registered under the ID.
   */
  javax.swing.JMenu createRefactoringMenu(String actionID) {
    return new javax.swing.JMenu(actions.computeIfAbsent(actionID, id -> new javax.swing.AbstractAction("Refactoring") {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent e) {
        // A submenu: its items do the work.
      }
    }));
  }

  /**
   * @return The project indexer over the project folder (the folder of the current file, as the editor variables give it).
   */
  public ro.sync.exml.workspace.api.standalone.project.ProjectIndexer getProjectIndexer() {
    DesktopEditor editor = getCurrentEditor();
    URL project = ro.sync.util.editorvars.EditorVariables.getCurrentProjectURL(editor == null ? null : editor.getEditorLocation().toString());
    return HostObjects.implement(new DesktopProjectIndexer(new File(project.getPath()).toPath()),
        ro.sync.exml.workspace.api.standalone.project.ProjectIndexer.class);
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

  // XPath and XSLT evaluation, with the extension functions the plugins' descriptors declare.

  void addXPathFunction(ExtensionFunctionDefinition function) {
    saxon.registerExtensionFunction(function);
    xpathFunctions.add(function);
  }

  private XdmNode currentDocument() throws SaxonApiException {
    DesktopEditor editor = getCurrentEditor();
    InputSource input = new InputSource(editor.createContentReader());
    input.setSystemId(editor.getEditorLocation().toString());
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      XMLReader reader = factory.newSAXParser().getXMLReader();
      // The host finds a DTD through its catalogs: one that is not a file of this machine is read as empty.
      reader.setEntityResolver((publicId, systemId) -> systemId != null && systemId.startsWith("file:")
          && new File(java.net.URI.create(systemId)).isFile() ? null : new InputSource(new java.io.StringReader("")));
      return saxon.newDocumentBuilder().build(new SAXSource(reader, input));
    } catch (ParserConfigurationException | SAXException e) {
      throw new SaxonApiException(e);
    }
  }

  /**
   * Evaluates the XPath expression over the current editor's document; the declared functions' prefixes are known.
   *
   * @return The string values of the result items, one a line.
   */
  public String evaluateXPath(String expression) throws SaxonApiException {
    XPathCompiler compiler = saxon.newXPathCompiler();
    xpathFunctions.forEach(f -> compiler.declareNamespace(f.getFunctionQName().getPrefix(), f.getFunctionQName().getURI()));
    XPathSelector selector = compiler.compile(expression).load();
    selector.setContextItem(currentDocument());
    StringBuilder result = new StringBuilder();
    selector.evaluate().forEach(item -> result.append(result.length() == 0 ? "" : "\n").append(item.getStringValue()));
    return result.toString();
  }

  /**
   * Transforms the current editor's document with the stylesheet.
   *
   * @return The serialized result.
   */
  public String transform(URL stylesheet) throws SaxonApiException {
    Xslt30Transformer transformer = saxon.newXsltCompiler().compile(new StreamSource(stylesheet.toString())).load30();
    java.io.StringWriter out = new java.io.StringWriter();
    transformer.transform(currentDocument().asSource(), saxon.newSerializer(out));
    return out.toString();
  }

  /**
   * @return The results view of the stand-in host.
   */
  public Results getResults() {
    return results;
  }

  public ResultsManager getResultsManager() {
    return HostObjects.implement(results, ResultsManager.class);
  }

  /**
   * The results of the stand-in host: kept per tab and listed in the window, with the selected ones and the tabs'
   * context menus.
   */
  public class Results {
    private final Map<String, List<DocumentPositionedInfo>> byTab = new HashMap<>();
    private final List<Object> customizersAndHandlers = new ArrayList<>();
    private final Map<String, List<DocumentPositionedInfo>> selected = new HashMap<>();
    private final Map<String, List<ResultsTabPopUpMenuCustomizer>> popUpCustomizers = new HashMap<>();

    public void addResult(String tabKey, DocumentPositionedInfo result, ResultsManager.ResultType resultType,
        boolean highlightInEditor, boolean showTab) {
      List<DocumentPositionedInfo> tab;
      synchronized (this) {
        tab = byTab.computeIfAbsent(tabKey, k -> new ArrayList<>());
        tab.add(result);
        tab = new ArrayList<>(tab);
      }
      show(tabKey, tab);
    }

    /**
     * Removes the results of the tab.
     */
    public void clear(String tabKey) {
      synchronized (this) {
        byTab.remove(tabKey);
      }
      show(tabKey, List.of());
    }

    private void show(String tabKey, List<DocumentPositionedInfo> tab) {
      if (window != null) {
        javax.swing.SwingUtilities.invokeLater(() -> window.showResults(tabKey, tab));
      }
    }

    public synchronized List<DocumentPositionedInfo> getSelectedResults(String tabKey) {
      return new ArrayList<>(selected.getOrDefault(tabKey, new ArrayList<>()));
    }

    /**
     * Selects results of the tab, as the user does in the results view: as in the host, the range of the first one is
     * selected in its editor.
     */
    public void select(String tabKey, List<DocumentPositionedInfo> results) {
      synchronized (this) {
        selected.put(tabKey, new ArrayList<>(results));
      }
      if (!results.isEmpty()) {
        javax.swing.SwingUtilities.invokeLater(() -> selectInEditor(results.get(0)));
      }
    }

    private void selectInEditor(DocumentPositionedInfo result) {
      try {
        URL url = new URL(result.getSystemID());
        DesktopEditor editor = open(url) ? editors.get(url) : null;
        if (editor != null) {
          int[] range = editor.getTextPage().getStartEndOffsets(result);
          (DesktopEditor.PAGE_AUTHOR.equals(editor.getCurrentPageID()) ? editor.getAuthorPage() : editor.getTextPage())
              .select(range[0], range[1]);
        }
      } catch (MalformedURLException | javax.swing.text.BadLocationException e) {
        // A result with no place in a file selects nothing.
      }
    }

    /**
     * @return The context menu of the tab's selected results, as the plugins customize it.
     */
    public javax.swing.JPopupMenu createPopUpMenu(String tabKey) {
      javax.swing.JPopupMenu menu = new javax.swing.JPopupMenu();
      new ArrayList<>(popUpCustomizers.getOrDefault(tabKey, new ArrayList<>())).forEach(c -> c.customizePopUpMenu(menu));
      return menu;
    }

    public void addPopUpMenuCustomizer(String tabKey, ResultsTabPopUpMenuCustomizer customizer) {
      popUpCustomizers.computeIfAbsent(tabKey, k -> new ArrayList<>()).add(customizer);
    }

    public void removePopUpMenuCustomizer(String tabKey, ResultsTabPopUpMenuCustomizer customizer) {
      popUpCustomizers.getOrDefault(tabKey, new ArrayList<>()).remove(customizer);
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
        Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        JDialog dialog = new JOptionPane(message, type).createDialog(
            owner != null ? owner : window.getFrame(), window.getFrame().getTitle());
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
