/* Stand-in for the desktop host program (the XML editor itself): reads the plugins' descriptors, creates the
   classes they declare and does the host's part for them. Product classes are reached by reflection only. */
package com.valtevik.positron.stubs.desktop;

import com.valtevik.positron.stubs.server.AIServicesStandIn;

import java.io.File;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ro.sync.ecss.extensions.api.DocumentTypeCustomRuleMatcher;
import ro.sync.exml.plugin.Plugin;
import ro.sync.exml.plugin.PluginDescriptor;
import ro.sync.exml.plugin.option.OptionPagePluginExtension;
import ro.sync.exml.plugin.urlstreamhandler.URLStreamHandlerWithLockPluginExtension;
import ro.sync.exml.plugin.workspace.WorkspaceAccessPluginExtension;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * The desktop host stand-in.
 * <pre>
 * java ... DesktopHostLauncher [--options FILE] [--option KEY=VALUE]... [--stand-in] [--plugins-dir DIR] [FILE]...
 * </pre>
 * The plugins are DIR/004_positron and, when present, DIR/014_connector (DIR defaults to the current folder).
 * With --stand-in the AI services stand-in is started in the same program on 127.0.0.1 and the plugin is
 * pointed at it.
 */
public class DesktopHostLauncher {

  /** The product server address option of the plugin. */
  public static final String SERVER_ADDRESS_OPTION = "oxygen.positron.plugin.positron.address";

  private final DesktopWorkspace workspace;
  private final List<WorkspaceAccessPluginExtension> workspaceExtensions = new ArrayList<>();
  private final List<URLStreamHandlerWithLockPluginExtension> urlHandlers = new ArrayList<>();
  private final List<String> viewIDs = new ArrayList<>();
  private final List<Plugin> plugins = new ArrayList<>();
  private DesktopWindow window;
  private AIServicesStandIn standIn;

  /**
   * @param optionsFile The file the options are persisted to.
   */
  public DesktopHostLauncher(File optionsFile) throws Exception {
    workspace = new DesktopWorkspace(optionsFile);
  }

  /**
   * @return The workspace.
   */
  public DesktopWorkspace getWorkspace() {
    return workspace;
  }

  /**
   * @return The window, once started.
   */
  public DesktopWindow getWindow() {
    return window;
  }

  /**
   * @return The plugins created from the descriptors.
   */
  public List<Plugin> getPlugins() {
    return plugins;
  }

  /**
   * @return The AI services stand-in, when started.
   */
  public AIServicesStandIn getStandIn() {
    return standIn;
  }

  /**
   * Starts the AI services stand-in on 127.0.0.1 and points the plugin at it.
   */
  public AIServicesStandIn startStandIn() throws Exception {
    standIn = new AIServicesStandIn(0, 0, AIServicesStandIn.DEFAULT_API_KEY);
    workspace.setOption(SERVER_ADDRESS_OPTION, standIn.getBaseUrl());
    // The stand-in's sign-in server has a self-signed certificate.
    workspace.setGlobalObjectProperty("automatically.accept.certificates", Boolean.TRUE);
    return standIn;
  }

  /**
   * Reads a plugin descriptor and creates the plugin and its extensions.
   *
   * @param descriptorFile The plugin.xml file.
   */
  public void loadPlugin(File descriptorFile) throws Exception {
    File dir = descriptorFile.getAbsoluteFile().getParentFile();
    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptorFile).getDocumentElement();
    List<URL> libraries = new ArrayList<>();
    NodeList libs = root.getElementsByTagName("library");
    for (int i = 0; i < libs.getLength(); i++) {
      libraries.add(new File(dir, ((Element) libs.item(i)).getAttribute("name")).toURI().toURL());
    }
    URLClassLoader loader = new URLClassLoader(libraries.toArray(new URL[0]), DesktopHostLauncher.class.getClassLoader());
    PluginDescriptor descriptor = new PluginDescriptor(root.getAttribute("id"), root.getAttribute("name"),
        root.getAttribute("version"), dir);
    Class<?> pluginClass = loader.loadClass(root.getAttribute("class"));
    plugins.add(Modifier.isAbstract(pluginClass.getModifiers()) ? new Plugin(descriptor) { }
        : (Plugin) pluginClass.getConstructor(PluginDescriptor.class).newInstance(descriptor));
    workspace.loadTranslations(new File(dir, "i18n/translation.xml"));

    NodeList extensions = root.getElementsByTagName("extension");
    for (int i = 0; i < extensions.getLength(); i++) {
      Element extension = (Element) extensions.item(i);
      Object instance = loader.loadClass(extension.getAttribute("class")).getConstructor().newInstance();
      switch (extension.getAttribute("type")) {
        case "WorkspaceAccess":
          workspaceExtensions.add((WorkspaceAccessPluginExtension) instance);
          break;
        case "OptionPage":
          workspace.addOptionPage((OptionPagePluginExtension) instance);
          break;
        case "URLHandler":
          urlHandlers.add((URLStreamHandlerWithLockPluginExtension) instance);
          break;
        case "AIConnectorsPluginExtension":
          // The host hands the connectors to the AI assistant's connectors manager.
          Class<?> manager = Class.forName("com.valtevik.positron.connector.AIConnectorsManager", true, loader);
          manager.getMethod("addPluginExtension", ro.sync.exml.plugin.ai.AIConnectorsPluginExtension.class).invoke(null, instance);
          break;
        case "XPathFunction":
          workspace.addXPathFunction((net.sf.saxon.lib.ExtensionFunctionDefinition) instance);
          break;
        default:
          throw new IllegalArgumentException("Unknown extension type: " + extension.getAttribute("type"));
      }
    }
    // The document types of the plugin's framework: the host validates a file of a type against the type's schema.
    URL documentTypes = loader.findResource("framework/document-types.xml");
    NodeList types = documentTypes == null ? null : DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(documentTypes.toString()).getElementsByTagName("documentType");
    for (int i = 0; types != null && i < types.getLength(); i++) {
      Element type = (Element) types.item(i);
      DesktopValidation.addDocumentType(type.getAttribute("name"), (DocumentTypeCustomRuleMatcher) loader.loadClass(
          type.getAttribute("rule")).getConstructor().newInstance(), type.getAttribute("schema"), workspace::resolve);
    }
    NodeList views = root.getElementsByTagName("view");
    for (int i = 0; i < views.getLength(); i++) {
      viewIDs.add(((Element) views.item(i)).getAttribute("id"));
    }
  }

  /**
   * Shows the window, starts the plugins and opens the files. Called on the AWT thread.
   *
   * @param files   The files to open.
   * @param onClose Run when the user closes the window.
   */
  public void start(List<File> files, Runnable onClose) throws Exception {
    installURLHandlers();
    window = new DesktopWindow(workspace, onClose);
    PluginWorkspaceProvider.setPluginWorkspace(workspace.getStandaloneHost());
    ro.sync.ecss.extensions.api.component.AuthorComponentFactory.setInstance(new DesktopEditorComponent.Factory(workspace));
    for (WorkspaceAccessPluginExtension extension : workspaceExtensions) {
      extension.applicationStarted(workspace.getStandaloneHost());
    }
    window.customize(viewIDs);
    window.openFiles(files);
    window.getFrame().setVisible(true);
  }

  private void installURLHandlers() {
    if (!urlHandlers.isEmpty()) {
      try {
        URL.setURLStreamHandlerFactory(protocol -> urlHandlers.stream().map(h -> h.getURLStreamHandler(protocol))
            .filter(h -> h != null).findFirst().orElse(null));
      } catch (Error e) {
        // A factory was installed before, by an earlier start in the same program.
      }
    }
  }

  /**
   * Asks the plugins whether the application may close; when they agree, closes the window and the stand-in.
   *
   * @return <code>true</code> if the application closed.
   */
  public boolean close() {
    for (WorkspaceAccessPluginExtension extension : workspaceExtensions) {
      if (!extension.applicationClosing()) {
        return false;
      }
    }
    if (window != null) {
      window.getFrame().dispose();
    }
    if (standIn != null) {
      standIn.stop();
    }
    return true;
  }

  public static void main(String[] args) throws Exception {
    File optionsFile = new File(System.getProperty("user.home"), ".positron-desktop-host/options.properties");
    File pluginsDir = new File(".");
    Map<String, String> options = new LinkedHashMap<>();
    boolean startStandIn = false;
    List<File> files = new ArrayList<>();
    for (int i = 0; i < args.length; i++) {
      switch (args[i]) {
        case "--options":
          optionsFile = new File(args[++i]);
          break;
        case "--option":
          String[] keyValue = args[++i].split("=", 2);
          options.put(keyValue[0], keyValue[1]);
          break;
        case "--stand-in":
          startStandIn = true;
          break;
        case "--plugins-dir":
          pluginsDir = new File(args[++i]);
          break;
        default:
          files.add(new File(args[i]));
      }
    }
    optionsFile.getAbsoluteFile().getParentFile().mkdirs();
    DesktopHostLauncher launcher = new DesktopHostLauncher(optionsFile);
    if (startStandIn) {
      System.out.println("AI services stand-in at " + launcher.startStandIn().getBaseUrl());
    }
    options.forEach(launcher.workspace::setOption);
    File connectorDescriptor = new File(pluginsDir, "014_connector/plugin.xml");
    if (connectorDescriptor.isFile()) {
      launcher.loadPlugin(connectorDescriptor);
    }
    launcher.loadPlugin(new File(pluginsDir, "004_positron/plugin.xml"));
    SwingUtilities.invokeAndWait(() -> {
      try {
        launcher.start(files, () -> {
          if (launcher.close()) {
            System.exit(0);
          }
        });
      } catch (Exception e) {
        throw new IllegalStateException(e.getMessage(), e);
      }
    });
  }
}
