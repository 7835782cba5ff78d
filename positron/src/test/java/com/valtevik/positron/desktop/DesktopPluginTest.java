/*
 * Checks the desktop plugin on one host that is started once and shared by every test. The tests
 * run in a fixed order, and later ones depend on earlier ones. Test 2 signs in, and the actions
 * only load after that sign-in. Test 3 writes the local action file that saveActionFile reopens in
 * test 4. Swing state is read and changed through onEdt, and anything that appears asynchronously
 * is polled with waitFor.
 */
package com.valtevik.positron.desktop;

import static com.valtevik.positron.desktop.DesktopHost.button;
import static com.valtevik.positron.desktop.DesktopHost.find;
import static com.valtevik.positron.desktop.DesktopHost.item;
import static com.valtevik.positron.desktop.DesktopHost.onEdt;
import static com.valtevik.positron.desktop.DesktopHost.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevik.positron.connection.ui.WaitingForConfirmationPanel;
import com.valtevik.positron.plugin.PositronAssistantPanel;
import com.valtevik.positron.plugin.PositronPlugin;
import com.valtevik.positron.plugin.completion.CompletionActionsManager;
import com.valtevik.positron.stubs.desktop.DesktopEditor;
import com.valtevik.positron.stubs.desktop.DesktopHostLauncher;

import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The desktop plugin started from its descriptor by the desktop host launcher, used as a user would.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DesktopPluginTest {

  /**
   * Set once in start and used by every test and helper; the tests are instance methods, but the
   * launched host must survive between them.
   */
  private static DesktopHostLauncher host;

  @BeforeAll
  static void start() throws Exception {
    host = DesktopHost.start();
  }

  @Test
  @Order(1)
  void assistantViewAndAIMenuAppear() throws Exception {
    // Reading the plugin's descriptor name shows that the plugin was loaded from its descriptor
    // before any UI is inspected.
    assertEquals("AI Positron Assistant", PositronPlugin.getInstance().getDescriptor().getName());
    JComponent view = onEdt(() -> host.getWorkspace().getView("PositronPluginViewID"));
    assertTrue(view instanceof PositronAssistantPanel);
    JMenuBar bar = host.getWindow().getFrame().getJMenuBar();
    // Each menu-bar component is cast to JMenu, so any other kind of component in the bar would
    // make this throw instead of being skipped.
    String[] menus = onEdt(() -> Arrays.stream(bar.getComponents()).map(c -> ((JMenu) c).getText()).toArray(String[]::new));
    // The AI menu must sit directly after Tools. If there is no Tools menu, indexOf gives -1 and
    // the check falls on index 0, so AI would then have to be the first menu.
    assertEquals("AI", menus[Arrays.asList(menus).indexOf("Tools") + 1]);
    JMenu ai = (JMenu) bar.getComponent(Arrays.asList(menus).indexOf("AI"));
    // The AI menu fills in after it appears, so this polls. String.valueOf keeps an item with null
    // text from throwing inside the stream.
    assertNotNull(waitFor(() -> Arrays.stream(ai.getMenuComponents())
        .anyMatch(c -> c instanceof javax.swing.JMenuItem && String.valueOf(((javax.swing.JMenuItem) c).getText()).startsWith("Show the")),
        "the show-view item of the AI menu"));
  }

  @Test
  @Order(2)
  void loginWithTheDeviceCodeShowsTheConnectedUser() throws Exception {
    // Starts the device-code sign-in. The waiting panel then shows the user code in a text field.
    onEdt(() -> {
      button("Connect...").doClick();
      return null;
    });
    // Yields null, which keeps the poll going, until a WaitingForConfirmationPanel holds a
    // non-empty text field; the first such text is the code.
    String code = waitFor(() -> {
      JComponent view = host.getWorkspace().getView("PositronPluginViewID");
      return find(view, WaitingForConfirmationPanel.class, p -> true).stream()
          .flatMap(p -> find(p, JTextField.class, f -> !f.getText().isEmpty()).stream()).map(JTextField::getText).findFirst().orElse(null);
    }, "the user code");
    // The user confirms the code on the sign-in page.
    HttpsURLConnection page = (HttpsURLConnection) new URL("https://" + host.getStandIn().getAuthDomain() + "/activate?user_code=" + code).openConnection();
    SSLContext trustAll = SSLContext.getInstance("TLS");
    trustAll.init(null, new TrustManager[] {new X509TrustManager() {
      public void checkClientTrusted(X509Certificate[] chain, String authType) { }
      public void checkServerTrusted(X509Certificate[] chain, String authType) { }
      public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    }}, null);
    page.setSSLSocketFactory(trustAll.getSocketFactory());
    page.setHostnameVerifier((h, s) -> true);
    // Opening the activate page with the user code completes the confirmation, so a 200 response
    // is what lets the plugin finish its sign-in.
    assertEquals(200, page.getResponseCode());
    JComponent view = host.getWorkspace().getView("PositronPluginViewID");
    // The connected user is shown as a component whose tooltip is the user's name. An empty search
    // maps to null so that polling continues.
    assertNotNull(waitFor(() -> find(view, JComponent.class, c -> "Test User".equals(c.getToolTipText())).isEmpty() ? null : true,
        "the connected user"));
  }

  @Test
  @Order(3)
  void savingAnActionFileInTheEditorReloadsTheActions() throws Exception {
    // The actions load in the background after the sign-in; the file is opened once they are there.
    waitFor(() -> menuItem("Summarize"), "the built-in actions");
    // The same path that saveActionFile reopens, so this file must exist before test 4 runs.
    java.io.File file = new java.io.File(DesktopHost.dir, "actions/local-action.json");
    java.nio.file.Files.writeString(file.toPath(), "{\"id\": \"action.local.test\", \"title\": \"Local test action\",\n"
        + " \"type\": \"show-response\", \"prompt\": \"Say hello.\"}");
    saveActionFile();
    assertNotNull(waitFor(() -> menuItem("Local test action"), "the local action in the AI menu"));
    // The server action is still present after the reload, so the local action is added alongside
    // the server actions and does not replace them.
    assertNotNull(onEdt(() -> menuItem("Summarize")), "an action of the server");
  }

  @Test
  @Order(4)
  void actionsClearedByADisconnectWaitForTheReloadThatRuns() throws Exception {
    CompletionActionsManager manager = onEdt(() -> ((PositronAssistantPanel) host.getWorkspace().getView("PositronPluginViewID"))
        .getCompletionActionsManager());
    // The listener acts only on the first reload it sees. The later reload triggered at the end of
    // the test passes through untouched.
    AtomicBoolean armed = new AtomicBoolean(true);
    CountDownLatch cleared = new CountDownLatch(1);
    AtomicReference<Boolean> clearedDuringReload = new AtomicReference<>();
    // Runs while a reload is telling its listeners. It clears the actions on another thread and
    // waits at most one second. If clearActions cannot finish while the reload is still running,
    // the wait times out and false is recorded.
    manager.addReloadActionListener(() -> {
      if (armed.getAndSet(false)) {
        // The user disconnects while the reload still tells its listeners.
        new Thread(() -> {
          manager.clearActions();
          cleared.countDown();
        }).start();
        try {
          clearedDuringReload.set(cleared.await(1, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    });
    saveActionFile();
    waitFor(() -> clearedDuringReload.get() != null, "the reload");
    // False means the clear did not complete during the reload's notification.
    assertFalse(clearedDuringReload.get());
    // Once the reload has finished, the clear does complete, and it leaves no actions behind.
    assertTrue(cleared.await(10, TimeUnit.SECONDS));
    assertTrue(manager.getCompletionActions().isEmpty());
    // The actions come back with the next reload.
    saveActionFile();
    assertNotNull(waitFor(() -> menuItem("Summarize"), "the actions again"));
  }

  /**
   * Reopens the action file, appends a newline so the editor has a change to save, and saves; each
   * call makes the file one line end longer. The editor's save is what makes the plugin reload its
   * actions.
   */
  private static void saveActionFile() throws Exception {
    java.io.File file = new java.io.File(DesktopHost.dir, "actions/local-action.json");
    onEdt(() -> host.getWorkspace().open(file.toURI().toURL()));
    DesktopEditor editor = onEdt(() -> host.getWorkspace().getCurrentEditor());
    onEdt(() -> {
      editor.getTextPage().getTextArea().append("\n");
      editor.save();
      return null;
    });
  }

  /**
   * Looks only under the AI menu of the menu bar. Every bar component is cast to JMenu here too.
   */
  static javax.swing.JMenuItem menuItem(String text) {
    JMenuBar bar = host.getWindow().getFrame().getJMenuBar();
    return item(Arrays.stream(bar.getComponents()).filter(c -> "AI".equals(((JMenu) c).getText())).collect(Collectors.toList()), text);
  }
}
