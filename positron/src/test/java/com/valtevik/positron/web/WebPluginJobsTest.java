package com.valtevik.positron.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the web plugin (product server edition) over HTTP, against the web host stand-in.
 */
class WebPluginJobsTest {

  private static final String SHORTEN = "{\"id\":\"action.shorten\",\"type\":\"replace-selection\",\"title\":\"Shorten\","
      + "\"input-type\":\"markup\",\"input\":\"selection\",\"prompt\":\"Shorten the text.\"}";

  private static WebHost web;

  @BeforeAll
  static void start() throws Exception {
    web = new WebHost(null);
  }

  @AfterAll
  static void stop() {
    web.stop();
  }

  private static WebHost.Browser signedIn() throws Exception {
    Assumptions.assumeFalse(web.ai.getAuthDomain().matches(".*:\\d+") && !web.ai.getAuthDomain().endsWith(":443"),
        "the sign-in stand-in needs port 443");
    WebHost.Browser browser = web.browser().open(WebHost.DOC);
    assertEquals(200, browser.signIn().statusCode());
    return browser;
  }

  @Test
  void signInUserInfoAndSignOut() throws Exception {
    WebHost.Browser browser = web.browser();
    HttpResponse<String> connect = browser.send("GET", "plugins-dispatcher/positron-auth/connect", null);
    assertEquals(302, connect.statusCode());
    assertTrue(connect.headers().firstValue("Location").orElseThrow().startsWith("https://127.0.0.1/authorize?client_id="));
    assertEquals(401, browser.send("GET", "plugins-dispatcher/positron-auth/user-info", null).statusCode());

    browser = signedIn();
    assertTrue(browser.get("plugins-dispatcher/positron-auth/user-info").contains("\"email\":\"test.user@localhost\""));
    assertEquals(200, browser.send("POST", "plugins-dispatcher/positron-auth/disconnect", "").statusCode());
    assertEquals(401, browser.send("GET", "plugins-dispatcher/positron-auth/user-info", null).statusCode());
  }

  @Test
  void listActionsNeedsSignInAndDropsUnsupportedOnes() throws Exception {
    HttpResponse<String> anonymous = web.browser().open(WebHost.DOC).operation("GetPositronActionsOperation", "{}");
    assertFalse(anonymous.body().contains("action.outline"));

    String actions = signedIn().operation("GetPositronActionsOperation", "{}").body();
    assertTrue(actions.contains("\"id\":\"action.outline\""), actions);
    assertTrue(actions.contains("\"actionChangeType\""));
    assertFalse(actions.contains("action.translate.to.lang"));
  }

  @Test
  void actionContextAndSelectionContext() throws Exception {
    WebHost.Browser browser = web.browser().open(WebHost.DOC);
    assertEquals(204, browser.operation("GetSelectionContextOperation", "{}").statusCode());
    browser.select("The river flows to the sea.");
    assertEquals("\n\n#Selection#\nThe river flows to the sea.", browser.operation("GetSelectionContextOperation", "{}").body());
    assertEquals("{\"usableContent\":\"The river flows to the sea.\",\"actionExpandedParams\":{\"contextPrompt\":\"\"}}",
        browser.operation("ComputePositronActionContextOperation", "{\"actionDetails\":" + SHORTEN + ",\"chatSessionId\":\"c1\"}").body());
  }

  @Test
  void executeActionStreamsTheAnswerAndCredits() throws Exception {
    String events = signedIn().execute("action.outline", "Rivers reach the sea");
    assertTrue(events.contains("{\"message\":{\"role\":\"assistant\",\"content\":\"%20reach"), events);
    assertTrue(events.contains("\"extraDetails\":{\"creditsNotificationStatus\":0"), events);

    String refused = web.browser().execute("action.outline", "Hi");
    assertTrue(refused.startsWith("{\"errorMessageLinks\":{},\"message\""), refused);
    assertTrue(refused.contains("\"type\":\"error\""));
    assertTrue(signedIn().execute("no.such.action", "Hi").contains("\"type\":\"error\""));
  }

  @Test
  void executeActionBeyondTheCreditsLeftGivesTheErrorWithItsLinks() throws Exception {
    String events = signedIn().execute("action.outline", "long ".repeat(120_000));
    assertTrue(events.startsWith("{\"errorMessageLinks\":{\"Manage subscription...\":\"" + web.ai.getBaseUrl() + "subscriptions\"},"
        + "\"message\":{\"role\":\"assistant\",\"content\":\"Not%20enough%20credits"), events);
    assertTrue(events.endsWith("\"type\":\"error\"}\n\n"), events);
  }

  @Test
  void usageReport() throws Exception {
    WebHost.Browser browser = signedIn();
    browser.execute("action.outline", "Count this");
    String usage = browser.get("plugins-dispatcher/positron-actions/27/usage");
    assertTrue(usage.matches("\\{\"totalCredits\":1000,\"usedCredits\":[1-9]\\d*,.*"), usage);
    assertEquals(400, web.browser().send("GET", "plugins-dispatcher/positron-actions/27/usage", null).statusCode());
  }

  @Test
  void insertReplaceWithHighlightsThenRemoveThem() throws Exception {
    WebHost.Browser browser = web.browser().open(WebHost.DOC);
    browser.select("The river flows to the sea.");
    browser.operation("ComputePositronActionContextOperation", "{\"actionDetails\":" + SHORTEN + ",\"chatSessionId\":\"c1\"}");
    assertEquals("OK", browser.operation("InsertReplaceOperation", "{\"actionDetails\":" + SHORTEN
        + ",\"chatSessionId\":\"c1\",\"aiResponse\":\"River to sea.\",\"shouldSetHighlights\":true}").body());
    assertEquals(WebHost.DOC.replace("The river flows to the sea.", "River to sea."), browser.get("editor/document"));
    assertTrue(browser.get("editor/highlights").contains("\"type\":\"positronTypeAttribute\""));

    assertEquals("", browser.operation("RemoveHighlights", "{}").body());
    assertEquals("[]", browser.get("editor/highlights"));

    // An action that creates a document leaves this one as it is: the web host offers no document creator.
    String outline = "{\"id\":\"action.outline\",\"type\":\"create-new-document\",\"title\":\"Outline\"}";
    assertEquals("OK", browser.operation("InsertReplaceOperation", "{\"actionDetails\":" + outline
        + ",\"chatSessionId\":\"c1\",\"aiResponse\":\"Outline.\"}").body());
    assertEquals(WebHost.DOC.replace("The river flows to the sea.", "River to sea."), browser.get("editor/document"));
  }

  @Test
  void targetRangeIsTheStoredSelectionUntilCleared() throws Exception {
    WebHost.Browser browser = web.browser().open(WebHost.DOC);
    browser.select("Second paragraph here.");
    assertEquals("ok", browser.operation("SetSelectionAsInsertPositionOperation", "{\"chatSessionId\":\"c2\"}").body());
    browser.select("Rivers");
    browser.operation("InsertReplaceOperation", "{\"actionDetails\":" + SHORTEN + ",\"chatSessionId\":\"c2\",\"aiResponse\":\"Later.\"}");
    assertEquals(WebHost.DOC.replace("Second paragraph here.", "Later."), browser.get("editor/document"));

    assertEquals("ok", browser.operation("ClearActionContextOperation", "{\"chatSessionId\":\"c2\"}").body());
    HttpResponse<String> cleared = browser.operation("InsertReplaceOperation", "{\"actionDetails\":" + SHORTEN
        + ",\"chatSessionId\":\"c2\",\"aiResponse\":\"Again\"}");
    assertEquals(500, cleared.statusCode());
  }

  @Test
  void runTools() throws Exception {
    WebHost.Browser browser = web.browser().open(WebHost.DOC);
    String tool = "{\"toolCall\":{\"id\":\"call_1\",\"type\":\"function\",\"function\":{\"name\":\"%s\",\"arguments\":\"{}\"}}}";
    assertEquals("{\"message\":{\"role\":\"tool\",\"content\":\"" + WebHost.DOC.replace("\"", "\\\"")
        + "\",\"tool_call_id\":\"call_1\"},\"type\":\"tool_call_response\"}",
        browser.operation("ExecuteToolOperation", String.format(tool, "get_current_document_marked_up_content")).body());
    assertTrue(browser.operation("ExecuteToolOperation", String.format(tool, "get_current_document_plain_text_content")).body()
        .contains("\"content\":\"Rivers\\nThe river flows to the sea.\\nopen && close\\nSecond paragraph here.\\n\","));
    browser.select("flows");
    assertTrue(browser.operation("ExecuteToolOperation", String.format(tool, "get_content_around_caret")).body()
        .contains("<p>The river flows to the sea.</p>"));
    assertTrue(browser.operation("ExecuteToolOperation", String.format(tool, "no_such_tool")).body()
        .contains("\"content\":\"\""));
  }
}
