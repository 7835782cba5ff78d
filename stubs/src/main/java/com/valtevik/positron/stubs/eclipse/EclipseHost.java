/* Stand-in for the Eclipse workbench that hosts the plugin 010: an SWT shell that reads the bundle's MANIFEST.MF and
   plugin.xml, starts the activator with stand-in OSGi bundle objects rooted at the bundle folder, starts the
   workspace-access extension with the stand-in workspace, shows the view with a stand-in view site, and opens the
   preference pages in a JFace PreferenceDialog. Run under xvfb-run -a: EclipseHost <bundle folder> [files...]. */
package com.valtevik.positron.stubs.eclipse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.function.Function;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.part.ViewPart;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.valtevik.positron.stubs.server.AIServicesStandIn;
import com.valtevik.workspace.api.eclipse.EclipsePluginWorkspace;
import com.valtevik.workspace.api.eclipse.EclipseWorkspaceAccessPluginExtension;

/**
 * The Eclipse host stand-in.
 */
public class EclipseHost {

  /**
   * The symbolic name and version of the host editor's bundle that the stand-in installs.
   */
  public static final String HOST_BUNDLE = "com.valtevik.editor";
  public static final String HOST_VERSION = "27.1.0";

  private final File bundleRoot;
  private final Attributes manifest;
  private final org.w3c.dom.Document pluginXml;
  private Bundle bundle;
  private BundleContext context;
  private Object activator;
  private EclipseWorkspaceAccessPluginExtension extension;

  /**
   * @param bundleRoot The bundle folder, holding META-INF/MANIFEST.MF and plugin.xml.
   */
  public EclipseHost(File bundleRoot) throws Exception {
    this.bundleRoot = bundleRoot.getCanonicalFile();
    try (InputStream in = new FileInputStream(new File(this.bundleRoot, "META-INF/MANIFEST.MF"))) {
      manifest = new Manifest(in).getMainAttributes();
    }
    pluginXml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(this.bundleRoot, "plugin.xml"));
  }

  /**
   * @return The bundle's symbolic name, without its directives.
   */
  public String getSymbolicName() {
    return manifest.getValue("Bundle-SymbolicName").split(";")[0].trim();
  }

  /**
   * @param point     An extension point.
   * @param attribute An attribute of the extension's elements.
   *
   * @return The attribute of the first element of the extension, or null.
   */
  public String getDeclared(String point, String element, String attribute) {
    NodeList extensions = pluginXml.getElementsByTagName("extension");
    for (int i = 0; i < extensions.getLength(); i++) {
      Element extension = (Element) extensions.item(i);
      NodeList elements = extension.getElementsByTagName(element);
      if (point.equals(extension.getAttribute("point")) && elements.getLength() > 0) {
        return ((Element) elements.item(0)).getAttribute(attribute);
      }
    }
    return null;
  }

  /**
   * Start the plugin as Eclipse would: the bundle's activator, then the host's workspace-access extension.
   *
   * @param workspace The workspace handed to the extension.
   */
  public void start(EclipsePluginWorkspace workspace) throws Exception {
    Thread.currentThread().setContextClassLoader(new BundleClassLoader(bundleRoot, getClass().getClassLoader()));
    Bundle host = createBundle(HOST_BUNDLE, HOST_VERSION, null);
    bundle = createBundle(getSymbolicName(), manifest.getValue("Bundle-Version"), bundleRoot);
    Map<String, Function<Object[], Object>> answers = new HashMap<>();
    answers.put("getBundle", a -> bundle);
    answers.put("getBundles", a -> new Bundle[] {bundle, host});
    answers.put("getProperty", a -> System.getProperty((String) a[0]));
    context = Plain.of(BundleContext.class, answers);
    activator = Class.forName(manifest.getValue("Bundle-Activator")).getConstructor().newInstance();
    ((BundleActivator) activator).start(context);
    extension = (EclipseWorkspaceAccessPluginExtension) Class.forName(
        getDeclared("com.valtevik.editor.workspaceAccess", "workspaceAccess", "class")).getConstructor().newInstance();
    extension.pluginStarted(workspace);
  }

  /**
   * Stop the plugin.
   */
  public void stop() throws Exception {
    if (extension != null) {
      extension.pluginStopping();
    }
    ((BundleActivator) activator).stop(context);
  }

  private Bundle createBundle(String name, String version, File root) {
    Hashtable<String, String> headers = new Hashtable<>();
    if (root != null) {
      manifest.forEach((k, v) -> headers.put(k.toString(), v.toString()));
    }
    Map<String, Function<Object[], Object>> answers = new HashMap<>();
    answers.put("getSymbolicName", a -> name);
    answers.put("getVersion", a -> new Version(version));
    answers.put("getState", a -> Bundle.ACTIVE);
    answers.put("getHeaders", a -> headers);
    answers.put("getBundleContext", a -> context);
    answers.put("getEntry", a -> root == null ? null : entry(root, (String) a[0]));
    answers.put("getResource", a -> root == null ? null : entry(root, (String) a[0]));
    answers.put("getLocation", a -> root == null ? name : root.toURI().toString());
    return Plain.of(Bundle.class, answers);
  }

  /**
   * @return The file URL of a path in the bundle, or null when it is not there (as OSGi answers).
   */
  static URL entry(File root, String path) {
    File file = new File(root, path.startsWith("/") ? path.substring(1) : path);
    try {
      return file.exists() ? file.toURI().toURL() : null;
    } catch (MalformedURLException e) {
      return null;
    }
  }

  /**
   * Show the view declared by the plugin in a parent, with a stand-in view site: action bars drawn as a tool bar (in
   * a composite of its own, as a view's tool bar is) and a pull-down menu above the view, a page whose activation does
   * nothing.
   *
   * @param parent The parent.
   *
   * @return The view.
   */
  public ViewPart showView(Composite parent) throws Exception {
    String id = getDeclared("org.eclipse.ui.views", "view", "id");
    ViewPart view = (ViewPart) Class.forName(getDeclared("org.eclipse.ui.views", "view", "class")).getConstructor().newInstance();
    Composite holder = new Composite(parent, SWT.NONE);
    holder.setLayout(new GridLayout(2, false));
    Composite toolBarArea = new Composite(holder, SWT.NONE);
    toolBarArea.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    toolBarArea.setLayout(new FillLayout());
    ToolBar toolBar = new ToolBar(toolBarArea, SWT.FLAT | SWT.RIGHT);
    ToolBarManager toolBarManager = new ToolBarManager(toolBar);
    ToolBar menuBar = new ToolBar(holder, SWT.FLAT);
    MenuManager menuManager = new MenuManager();
    org.eclipse.swt.widgets.ToolItem menuItem = new org.eclipse.swt.widgets.ToolItem(menuBar, SWT.PUSH);
    menuItem.setText("\u22ee");
    menuItem.addListener(SWT.Selection, e -> {
      Menu menu = menuManager.createContextMenu(menuBar);
      menu.setVisible(true);
    });
    Composite content = new Composite(holder, SWT.NONE);
    content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
    content.setLayout(new FillLayout());

    Map<String, Function<Object[], Object>> bars = new HashMap<>();
    bars.put("getToolBarManager", a -> toolBarManager);
    bars.put("getMenuManager", a -> menuManager);
    bars.put("getStatusLineManager", a -> Plain.of(IStatusLineManager.class, Map.of()));
    bars.put("updateActionBars", a -> {
      toolBarManager.update(true);
      menuManager.update(true);
      holder.layout(true, true);
      return null;
    });
    IActionBars actionBars = Plain.of(IActionBars.class, bars);
    IWorkbenchPage page = Plain.of(IWorkbenchPage.class, Map.of());
    Map<String, Function<Object[], Object>> site = new HashMap<>();
    site.put("getActionBars", a -> actionBars);
    site.put("getPage", a -> page);
    site.put("getShell", a -> parent.getShell());
    site.put("getId", a -> id);
    site.put("getPluginId", a -> getSymbolicName());
    site.put("getPart", a -> view);
    view.init(Plain.of(IViewSite.class, site));
    view.createPartControl(content);
    toolBarManager.update(true);
    holder.layout(true, true);
    return view;
  }

  /**
   * @return The preference pages declared by the plugin, each created when it is first shown, as the workbench does.
   */
  public PreferenceManager createPreferenceManager() {
    PreferenceManager manager = new PreferenceManager('/');
    Map<String, PreferenceNode> nodes = new HashMap<>();
    NodeList pages = pluginXml.getElementsByTagName("page");
    for (int i = 0; i < pages.getLength(); i++) {
      Element page = (Element) pages.item(i);
      PreferenceNode node = new PreferenceNode(page.getAttribute("id"), page.getAttribute("name"), null, page.getAttribute("class")) {
        @Override
        public void createPage() {
          try {
            IWorkbenchPreferencePage p = (IWorkbenchPreferencePage) Class.forName(page.getAttribute("class")).getConstructor().newInstance();
            p.init(null);
            p.setTitle(page.getAttribute("name"));
            setPage((IPreferencePage) p);
          } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.getMessage(), e);
          }
        }
      };
      nodes.put(page.getAttribute("id"), node);
      PreferenceNode parentNode = nodes.get(page.getAttribute("category"));
      if (parentNode != null) {
        parentNode.add(node);
      } else {
        manager.addToRoot(node);
      }
    }
    return manager;
  }

  /**
   * Open the preference pages declared by the plugin in a JFace preference dialog.
   *
   * @param shell The parent shell.
   *
   * @return The dialog's return code.
   */
  public int openPreferences(Shell shell) {
    return new PreferenceDialog(shell, createPreferenceManager()).open();
  }

  /**
   * Start the host: a shell with an editor area for the files given and the plugin's view.
   *
   * @param args The bundle folder, then the files to open.
   */
  public static void main(String[] args) throws Exception {
    Display display = new Display();
    Shell shell = new Shell(display);
    shell.setText("Eclipse host stand-in");
    shell.setLayout(new FillLayout());
    EclipseHost host = new EclipseHost(new File(args.length > 0 ? args[0] : "010_eclipse"));
    EclipseWorkspace workspace = new EclipseWorkspace(new File(System.getProperty("user.home"), ".positron-eclipse-options.properties"));
    pointAtAIServices(workspace);
    Menu bar = new Menu(shell, SWT.BAR);
    shell.setMenuBar(bar);
    MenuItem window = new MenuItem(bar, SWT.CASCADE);
    window.setText("&Window");
    Menu windowMenu = new Menu(shell, SWT.DROP_DOWN);
    window.setMenu(windowMenu);
    MenuItem preferences = new MenuItem(windowMenu, SWT.PUSH);
    preferences.setText("Preferences...");
    preferences.addListener(SWT.Selection, e -> host.openPreferences(shell));
    SashForm sash = new SashForm(shell, SWT.HORIZONTAL);
    Composite editorArea = new Composite(sash, SWT.NONE);
    editorArea.setLayout(new FillLayout());
    workspace.setEditorArea(editorArea);
    host.start(workspace.getHost());
    host.showView(sash);
    // The files open after the view's queued start-up, so that the plugin hooks their editors.
    display.asyncExec(() -> {
      for (int i = 1; i < args.length; i++) {
        try {
          workspace.open(editorArea, new File(args[i]).toURI().toURL());
        } catch (IOException e) {
          workspace.getHost().showErrorMessage(e.getMessage());
        }
      }
    });
    shell.setSize(1200, 800);
    shell.open();
    while (!shell.isDisposed()) {
      try {
        if (!display.readAndDispatch()) {
          display.sleep();
        }
      } catch (RuntimeException e) {
        // As the workbench does: log the exception and go on.
        e.printStackTrace();
      }
    }
    host.stop();
    display.dispose();
  }

  /**
   * Point the OpenAI connector's options at the AI services stand-in on 127.0.0.1: the one at the URL given by the
   * system property positron.ai.url, else one started here.
   *
   * @param workspace The workspace whose options are set.
   */
  static void pointAtAIServices(EclipseWorkspace workspace) throws Exception {
    String url = System.getProperty("positron.ai.url");
    if (url == null) {
      url = new AIServicesStandIn(0, 0, AIServicesStandIn.DEFAULT_API_KEY).getBaseUrl();
    }
    String prefix = "oxygen.positron.plugin.direct.connector.param.open-ai-connector.";
    workspace.getOptionsStorage().setOption(prefix + "base_URL_param", url);
    workspace.getOptionsStorage().setOption(prefix + "ai_key_param",
        workspace.getUtilAccess().encrypt(System.getProperty("positron.ai.key", AIServicesStandIn.DEFAULT_API_KEY)));
  }

  /**
   * The bundle's class loader as Equinox offers it: a path with a leading slash is read from the bundle root.
   */
  static class BundleClassLoader extends ClassLoader {
    private final File root;

    BundleClassLoader(File root, ClassLoader parent) {
      super(parent);
      this.root = root;
    }

    @Override
    public URL getResource(String name) {
      URL url = entry(root, name);
      return url != null ? url : super.getResource(name.startsWith("/") ? name.substring(1) : name);
    }
  }
}
