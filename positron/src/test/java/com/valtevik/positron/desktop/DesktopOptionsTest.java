/*
 * Tests the plugin's links into the shared host in a fixed order. Before the tests, setup writes a
 * local action file and signs in once. The tests cover the host's AI access answering a chat
 * request, a local rewrite action whose output brings up validation problems in the chat, the
 * project search over the host's folder, a refused licence key under the enterprise property, and
 * the Azure connector's sign-in. Each step waits for its result through waitFor or reads it from
 * the connector manager, and later steps rely on the host state earlier ones leave.
 */
package com.valtevik.positron.desktop;

import static com.valtevik.positron.desktop.DesktopHost.button;
import static com.valtevik.positron.desktop.DesktopHost.find;
import static com.valtevik.positron.desktop.DesktopHost.onEdt;
import static com.valtevik.positron.desktop.DesktopHost.waitFor;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevik.positron.plugin.chat.ValidationErrorMessagePanel;
import com.valtevik.positron.stubs.desktop.DesktopEditor;
import com.valtevik.positron.stubs.desktop.DesktopHostLauncher;
import com.valtevik.positron.utilities.functions.FunctionsAndRAGHelperProvider;
import com.valtevik.positron.utilities.functions.InvokeActionHelperProvider;

import com.valtevik.positron.api.connector.param.PasswordTextFieldConnectorParam;
import com.valtevik.positron.connection.ui.DirectConnectionInfoPanel;
import com.valtevik.positron.connector.AIConnectorsManager;
import com.valtevik.positron.plugin.PositronAssistantPanel;
import com.valtevik.positron.plugin.license.AskForLicenseDialog;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import ro.sync.exml.workspace.api.ai.AIAccess;

/**
 * The desktop plugin's links to the host (AI access, validation, project index) and its options,
 * direct connection and Azure sign-in, started by the desktop host launcher.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DesktopOptionsTest {

  /**
   * Set once in start() and shared by every test.
   */
  private static DesktopHostLauncher host;

  @BeforeAll
  static void start() throws Exception {
    host = DesktopHost.start();
    // A local action that replaces the selection with the AI's answer.
    Files.writeString(new File(DesktopHost.dir, "actions/team-action.json").toPath(), "{\"id\": \"action.team.rewrite\","
        + " \"title\": \"Rewrite for the team\", \"type\": \"replace-selection-with-fragment\", \"input\": \"selection\","
        + " \"prompt\": \"Rewrite for the team.\"}");
    // Sign-in follows the action file, so the plugin can list the local action once connected.
    DesktopHost.login();
  }

  @Test
  @Order(1)
  void theHostsAIAccessAnswersThroughThePluginsActions() throws Exception {
    // The host's AI access, as its provider returns it from the workspace.
    AIAccess access = host.getWorkspace().getAIAccessProvider().getAIAccess();
    // Waiting for the Summarize name shows that the plugin has loaded its actions before the call
    // is made.
    waitFor(() -> "Summarize".equals(InvokeActionHelperProvider.getInvokeActionHelper().getActionName("action.summarize.report", null)),
        "the actions");
    // The assertion expects the reply to contain the text of the user's message.
    String answer = access.invokeAI(null, "[{\"role\": \"user\", \"content\": \"Name three rivers.\"}]", null);
    assertTrue(answer.contains("Name three rivers."), answer);
  }

  @Test
  @Order(2)
  void aiOutputThatIsNotWellFormedIsReportedInTheChat() throws Exception {
    DesktopEditor editor = onEdt(() -> host.getWorkspace().getCurrentEditor());
    onEdt(() -> {
      // The selection holds a bare '&' that the AI repeats.
      String text = editor.getTextPage().getTextArea().getText();
      // Inserts before The first, so the paragraph starts Notes for R & D. The first.
      editor.getTextPage().getTextArea().insert("Notes for R & D. ", text.indexOf("The first"));
      // The text was read before the insert, so with i = indexOf("The first") the insert starts at
      // i; the selection runs from i + 10 to i + 15, which covers R & D.
      editor.getTextPage().select(text.indexOf("The first") + "Notes for ".length(), text.indexOf("The first") + "Notes for R & D".length());
      return null;
    });
    // Polls until the local action written in setup is listed by its title.
    waitFor(() -> InvokeActionHelperProvider.getInvokeActionHelper().getActionName("action.team.rewrite", null).startsWith("Rewrite"),
        "the local action");
    // Runs the rewrite action on the current selection through the host's AI access.
    host.getWorkspace().getAIAccessProvider().getAIAccess().invokeAIAction("action.team.rewrite");
    JComponent view = host.getWorkspace().getView("PositronPluginViewID");
    // An empty result maps to null, which keeps waitFor polling until a validation panel shows.
    assertNotNull(waitFor(() -> find(view, ValidationErrorMessagePanel.class, p -> true).isEmpty() ? null : true,
        "the validation problems"));
    // The reply is still inserted into the document and is expected to read Reply to: R & D.
    assertTrue(onEdt(() -> editor.getTextPage().getTextArea().getText()).contains("Reply to: R & D"));
  }

  @Test
  @Order(3)
  void theProjectIndexFindsTheFilesWithTheKeywords() throws Exception {
    // The user allows the AI to read the project folder (RAG options).
    host.getWorkspace().setOption("oxygen.positron.plugin.retrieval.sandbox.rag", DesktopHost.dir.toURI().toString());
    // The query uses words from the sample's title and paragraph; the result must contain the
    // sample's title element.
    String related = FunctionsAndRAGHelperProvider.getProjectRAGHelper().getRelatedProjectContent("Introduction paragraph");
    assertTrue(related.contains("<title>Introduction</title>"), related);
    // A word found in no file yields null.
    assertNull(FunctionsAndRAGHelperProvider.getProjectRAGHelper().getRelatedProjectContent("zebra"));
  }

  @Test
  @Order(5)
  void theDirectConnectionLicenceIsRefused() throws Exception {
    // Set for this test only and cleared in finally.
    System.setProperty("oxygen.ai.positron.enterprise", "true");
    try {
      PositronAssistantPanel panel = (PositronAssistantPanel) host.getWorkspace().getView("PositronPluginViewID");
      onEdt(() -> {
        // Refreshes the view after the property is set, before the licence button is looked for.
        panel.updateComponentsStatus();
        return null;
      });
      // Takes the first button inside a showing DirectConnectionInfoPanel.
      JButton register = waitFor(() -> find(panel, DirectConnectionInfoPanel.class, p -> true).stream()
          .flatMap(p -> find(p, JButton.class, b -> true).stream()).findFirst().orElse(null), "the licence button");
      // invokeLater, so the test thread does not wait on the click while the licence dialog opens.
      SwingUtilities.invokeLater(register::doClick);
      AskForLicenseDialog dialog = waitFor(() -> (AskForLicenseDialog) Arrays.stream(Window.getWindows())
          .filter(w -> w instanceof AskForLicenseDialog && w.isShowing()).findFirst().orElse(null), "the licence dialog");
      onEdt(() -> {
        // Fills the first editable text area with a key that was never issued.
        find(dialog, JTextArea.class, JTextArea::isEditable).get(0).setText("A licence key no one issued.");
        dialog.getOkButton().doClick();
        return null;
      });
      // The refusal: an error dialog, and no key kept.
      assertNotNull(waitFor(() -> Arrays.stream(Window.getWindows())
          .anyMatch(w -> w instanceof JDialog && w.isShowing() && "Error".equals(((JDialog) w).getTitle())), "the refusal"));
      assertNull(host.getWorkspace().getOption("oxygen.positron.plugin.direct.connection.key", null));
      onEdt(() -> {
        // Closes the error dialog; the licence dialog must then show again and is cancelled.
        button("OK").doClick();
        return null;
      });
      AskForLicenseDialog again = waitFor(() -> (AskForLicenseDialog) Arrays.stream(Window.getWindows())
          .filter(w -> w instanceof AskForLicenseDialog && w.isShowing()).findFirst().orElse(null), "the licence dialog again");
      onEdt(() -> {
        again.getCancelButton().doClick();
        return null;
      });
    } finally {
      System.clearProperty("oxygen.ai.positron.enterprise");
    }
  }

  @Test
  @Order(6)
  void theAzureConnectorIsHandedTheDesktopSignIn() throws Exception {
    // Finds the Azure connector's key parameter by id; get() throws if it is missing.
    PasswordTextFieldConnectorParam key = (PasswordTextFieldConnectorParam) AIConnectorsManager.getInstance()
        .getConnector("ms-azure-open-ai-connector").getParametersList().stream().filter(p -> "ai_key_param".equals(p.getId()))
        .findFirst().get();
    // The parameter's extra information must name AZURE_OAUTH_CLIENT_ID.
    assertTrue(key.getExtraInfo().contains("AZURE_OAUTH_CLIENT_ID"), key.getExtraInfo());

    // The sign-in dialog the plugin handed on gets the code from the stand-in's Azure authorize page. The code's
    // exchange for a token is not run: the Azure library first asks an outside host (instance discovery).
    java.lang.reflect.Field field = com.valtevik.positron.connector.openai.MSOpenAIConnector.class.getDeclaredField("oauthCodeFlowHelper");
    field.setAccessible(true);
    com.valtevik.positron.plugin.oauth.DesktopOAuthAuthorizationCodeProvider signIn =
        (com.valtevik.positron.plugin.oauth.DesktopOAuthAuthorizationCodeProvider) field.get(
            AIConnectorsManager.getInstance().getConnector("ms-azure-open-ai-connector"));
    // Replaces opening a browser with a thread that follows the sign-in address.
    signIn.getAuthorizationManager().setBrowserOpener(new com.valtevik.positron.core.auth.BrowserOpener() {
      @Override
      public void openWebpage(String url) {
        // A browser of its own: the sign-in waits for the redirect on this thread.
        new Thread(() -> follow(url)).start();
      }

      // Requests the authorize address without following redirects, then opens the Location target
      // itself, which is the redirect address the sign-in listens on.
      private void follow(String url) {
        try {
          javax.net.ssl.HttpsURLConnection page = DesktopHost.openTrusting(url);
          page.setInstanceFollowRedirects(false);
          new java.net.URL(page.getHeaderField("Location")).openStream().close();
        } catch (Exception e) {
          // Thrown on the follower thread, so the test sees it only as a missing code when the
          // wait below times out.
          throw new IllegalStateException(e);
        }
      }
    });
    int port;
    // Port 0 lets the system pick a free port; the socket is closed again so the sign-in can use
    // that port for its redirect.
    try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
      port = free.getLocalPort();
    }
    String redirect = "http://localhost:" + port + "/";
    // The authorize address carries the client id and the encoded local redirect, and the same
    // redirect is passed as the last argument.
    java.util.concurrent.CompletableFuture<String> code = signIn.startAuthorization("Azure", "Sign in",
        "https://" + DesktopHost.start().getStandIn().getAuthDomain() + "/stand-in-tenant/oauth2/v2.0/authorize?client_id="
            + com.valtevik.positron.stubs.server.SignInStandIn.CLIENT_ID + "&response_type=code&redirect_uri="
            + java.net.URLEncoder.encode(redirect, "UTF-8"), redirect);
    // button() returns null until Authenticate is showing, which keeps waitFor polling.
    waitFor(() -> button("Authenticate"), "the sign-in dialog").doClick();
    // Waits at most 20 seconds for the code, and a blank code fails the test.
    assertFalse(code.get(20, java.util.concurrent.TimeUnit.SECONDS).isBlank());
  }
}
