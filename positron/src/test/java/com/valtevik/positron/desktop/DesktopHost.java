/*
 * Shared harness for the desktop tests. start() builds one host per JVM over a temporary folder,
 * and login() drives the code-confirmation sign-in against the launcher's server. The other
 * helpers run Swing work on the event thread, poll for a condition, and search component trees.
 * start() must run before login(), which reads the launcher it stores. find() returns only showing
 * components, so each lookup waits for the UI to appear rather than matching hidden parts.
 */
package com.valtevik.positron.desktop;

import com.valtevik.positron.stubs.desktop.DesktopHostLauncher;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * The desktop plugin started once, as the desktop host launcher starts it, against the AI services
 * stand-in, with one XML file opened.
 */
final class DesktopHost {

  /**
   * Written to topic.xml and opened at start; other tests reuse it as the content of their own
   * files.
   */
  static final String SAMPLE = "<topic id=\"intro\">\n  <title>Introduction</title>\n  <body>\n"
      + "    <p>The first paragraph.</p>\n  </body>\n</topic>\n";

  /**
   * Set once under the class lock in start() and null until then; login() and the other tests read
   * it through it.
   */
  private static DesktopHostLauncher launcher;
  /**
   * The temporary folder made by the first start(); tests write their own files under it.
   */
  static File dir;

  private DesktopHost() {
  }

  /**
   * The synchronized null check makes later calls return the same launcher, so every test class
   * shares one host and its state, including a signed-in user.
   */
  static synchronized DesktopHostLauncher start() throws Exception {
    if (launcher == null) {
      dir = Files.createTempDirectory("desktop-host").toFile();
      File actions = new File(dir, "actions");
      // The actions folder exists before the option below points the plugin at it.
      actions.mkdirs();
      File xml = new File(dir, "topic.xml");
      Files.writeString(xml.toPath(), SAMPLE);
      launcher = new DesktopHostLauncher(new File(dir, "options.properties"));
      launcher.startStandIn();
      // The option is set before either plugin is loaded.
      launcher.getWorkspace().setOption("oxygen.positron.plugin.actions.folder", actions.getAbsolutePath());
      File connector = new File("../014_connector/plugin.xml");
      // The connector plugin is loaded only when that path, relative to the working directory,
      // exists, and always before the main plugin.
      if (connector.isFile()) {
        launcher.loadPlugin(connector);
      }
      launcher.loadPlugin(new File("../004_positron/plugin.xml"));
      // Starting the workspace touches Swing, so it runs on the event thread; an empty runnable is
      // passed as the second argument.
      onEdt(() -> {
        launcher.start(List.of(xml), () -> { });
        return null;
      });
    }
    return launcher;
  }

  /**
   * Signs in as the user would: Connect..., then the user code confirmed on the stand-in's sign-in page.
   */
  static void login() throws Exception {
    onEdt(() -> {
      // button() returns null when Connect... is not showing; the resulting NullPointerException
      // is raised inside onEdt and rethrown here.
      button("Connect...").doClick();
      return null;
    });
    // Polls the plugin view for a WaitingForConfirmationPanel and takes the text of its first
    // non-empty text field as the user code; the value stays null until that panel appears.
    String code = waitFor(() -> find(launcher.getWorkspace().getView("PositronPluginViewID"),
        com.valtevik.positron.connection.ui.WaitingForConfirmationPanel.class, p -> true).stream()
        .flatMap(p -> find(p, javax.swing.JTextField.class, f -> !f.getText().isEmpty()).stream())
        .map(javax.swing.JTextField::getText).findFirst().orElse(null), "the user code");
    // Opening the activation page with the code confirms it as a user would in a browser; the
    // request is sent when getResponseCode is called.
    javax.net.ssl.HttpsURLConnection page = openTrusting("https://"
        + launcher.getStandIn().getAuthDomain() + "/activate?user_code=" + code);
    if (page.getResponseCode() != 200) {
      throw new AssertionError("The sign-in page refused the code " + code);
    }
    // Sign-in counts as done only when a showing component in the view has the tooltip Test User;
    // the boolean false keeps waitFor polling.
    waitFor(() -> !find(launcher.getWorkspace().getView("PositronPluginViewID"), javax.swing.JComponent.class,
        c -> "Test User".equals(c.getToolTipText())).isEmpty(), "the connected user");
  }

  /**
   * @return A connection to the stand-in's sign-in part, whose certificate is made at its start.
   */
  static javax.net.ssl.HttpsURLConnection openTrusting(String url) throws Exception {
    // openConnection does not connect yet, so the socket factory and hostname verifier set below
    // apply to the request.
    javax.net.ssl.HttpsURLConnection page = (javax.net.ssl.HttpsURLConnection) new java.net.URL(url).openConnection();
    javax.net.ssl.SSLContext trustAll = javax.net.ssl.SSLContext.getInstance("TLS");
    // The trust manager checks no chain and names no issuers, so the certificate the server makes
    // at its start is accepted without a trust store.
    trustAll.init(null, new javax.net.ssl.TrustManager[] {new javax.net.ssl.X509TrustManager() {
      public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) { }
      public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) { }
      public java.security.cert.X509Certificate[] getAcceptedIssuers() { return new java.security.cert.X509Certificate[0]; }
    }}, null);
    page.setSSLSocketFactory(trustAll.getSocketFactory());
    // Accepts any host name, so the name in that certificate need not match the address.
    page.setHostnameVerifier((h, s) -> true);
    return page;
  }

  /**
   * Runs call through invokeAndWait and returns its value; an exception thrown by call is carried
   * out of the event thread and rethrown on the caller's thread. Calling this from the event
   * thread itself makes invokeAndWait throw an Error.
   */
  static <T> T onEdt(Callable<T> call) throws Exception {
    AtomicReference<T> result = new AtomicReference<>();
    AtomicReference<Exception> error = new AtomicReference<>();
    SwingUtilities.invokeAndWait(() -> {
      try {
        result.set(call.call());
      } catch (Exception e) {
        error.set(e);
      }
    });
    if (error.get() != null) {
      throw error.get();
    }
    return result.get();
  }

  /**
   * Polls value on the event thread up to 300 times, 100 ms apart, so for about 30 seconds plus
   * the time the calls take. Null and Boolean.FALSE both mean not yet, so the supplier can return
   * either a found object or a boolean; the first other value is returned.
   */
  static <T> T waitFor(Supplier<T> value, String what) throws Exception {
    for (int i = 0; i < 300; i++) {
      T v = onEdt(value::get);
      if (v != null && !Boolean.FALSE.equals(v)) {
        return v;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("Timed out waiting for " + what);
  }

  static <T extends Component> List<T> find(Container root, Class<T> type, Predicate<T> test) {
    List<T> found = new ArrayList<>();
    for (Component c : root.getComponents()) {
      // Only showing components count, and the test runs after the type check, so the cast it
      // receives cannot fail.
      if (type.isInstance(c) && c.isShowing() && test.test(type.cast(c))) {
        found.add(type.cast(c));
      }
      // Recursion covers every container, matched or not, so nested matches are found too, and a
      // match comes before its own descendants in the list.
      if (c instanceof Container) {
        found.addAll(find((Container) c, type, test));
      }
    }
    return found;
  }

  /**
   * @return The first showing button with the text, in any window, or null.
   */
  static AbstractButton button(String text) {
    // Hidden windows yield nothing, because find keeps only showing components.
    for (Window w : Window.getWindows()) {
      List<AbstractButton> b = find(w, AbstractButton.class, x -> text.equals(x.getText()));
      if (!b.isEmpty()) {
        return b.get(0);
      }
    }
    return null;
  }

  /**
   * @return The menu item with the text among the components and their submenus, or null.
   */
  static JMenuItem item(List<Component> components, String text) {
    // Submenus are searched through getMenuComponents, which holds their items even while the menu
    // is closed; find() would miss those items because they are not showing.
    for (Component c : components) {
      if (c instanceof JMenu) {
        JMenuItem found = item(Arrays.asList(((JMenu) c).getMenuComponents()), text);
        if (found != null) {
          return found;
        }
      } else if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
        return (JMenuItem) c;
      }
    }
    return null;
  }
}
