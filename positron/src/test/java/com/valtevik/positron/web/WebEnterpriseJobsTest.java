package com.valtevik.positron.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the web plugin's enterprise edition (a configured AI connector) over HTTP: the administration page,
 * additional actions and the licence refusals.
 */
class WebEnterpriseJobsTest {

  private static final String CONFIG = "plugins-dispatcher/web-ai-positron-config";

  private static WebHost web;

  @BeforeAll
  static void start() throws Exception {
    web = new WebHost("web-author-ai-positron-enterprise-plugin");
  }

  @AfterAll
  static void stop() {
    web.stop();
  }

  private static WebHost.Browser admin() throws Exception {
    WebHost.Browser browser = web.browser().open(WebHost.DOC);
    browser.post("admin/login?password=admin-pw", "");
    return browser;
  }

  @Test
  void adminPageRendersAndSavesOptionsWithSecretsEncrypted() throws Exception {
    assertEquals(401, web.browser().send("GET", CONFIG, null).statusCode());
    WebHost.Browser browser = admin();
    String form = browser.get(CONFIG);
    assertTrue(form.contains("<style>") && form.contains("web-ai-positron-direct.connector.param.open-ai-connector.base_URL_param"), form);
    assertTrue(browser.get(CONFIG + "/options").contains("\"is_positron_enterprise_distribution_licensed\":\"false\""));

    String keyOption = "web-ai-positron-direct.connector.param.open-ai-connector.ai_key_param";
    String previous = web.workspace.getOption(keyOption, null);
    browser.post(CONFIG, "{\"" + keyOption + "\":\"sk-admin-key\",\"oxygen.positron.plugin.context.info\":\"Docs team\"}");
    assertEquals("Docs team", web.workspace.getOption("oxygen.positron.plugin.context.info", null));
    String stored = web.workspace.getOption(keyOption, null);
    assertNotEquals("sk-admin-key", stored);
    assertEquals("sk-admin-key", web.workspace.getUtilAccess().decrypt(stored));
    browser.post(CONFIG, "{\"" + keyOption + "\":\"" + web.workspace.getUtilAccess().decrypt(previous) + "\"}");
  }

  @Test
  void adminPageShowsAnActionsFolderWhoseNameHasBraces() throws Exception {
    WebHost.Browser browser = admin();
    web.workspace.setOption("oxygen.positron.plugin.actions.folder", "/tmp/team {docs}");
    try {
      String form = browser.get(CONFIG);
      assertTrue(form.contains("value=\"team {docs}\""), form);
    } finally {
      web.workspace.setOption("oxygen.positron.plugin.actions.folder", null);
    }
  }

  @Test
  void uploadedActionsAppearAndWinOverBuiltInOnesWithTheSameId() throws Exception {
    WebHost.Browser browser = admin();
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(zip)) {
      for (String[] action : new String[][] {{"pirate.json", "action.custom.pirate", "Pirate speak"},
          {"outline.json", "action.outline", "Team outline"}}) {
        out.putNextEntry(new ZipEntry(action[0]));
        out.write(("{\"id\":\"" + action[1] + "\",\"title\":\"" + action[2] + "\",\"type\":\"replace-selection\","
            + "\"input-type\":\"plain-text\",\"input\":\"selection\",\"prompt\":\"Rewrite.\"}").getBytes(StandardCharsets.UTF_8));
      }
    }
    String path = browser.client.send(HttpRequest.newBuilder(java.net.URI.create(web.host.getBaseUrl()
        + "plugins-dispatcher/additional-custom-actions/upload")).header("content-disposition", "team")
        .POST(HttpRequest.BodyPublishers.ofByteArray(zip.toByteArray())).build(), HttpResponse.BodyHandlers.ofString()).body();
    assertTrue(path.startsWith("{\"Path\":\"") && path.endsWith("web-ai-positron-custom-actions/team\"}"), path);
    assertEquals(401, web.browser().send("POST", "plugins-dispatcher/additional-custom-actions/upload", "x").statusCode());

    browser.post(CONFIG, "{\"oxygen.positron.plugin.actions.folder\":\"" + path.substring(9, path.length() - 2) + "\"}");
    String actions = browser.operation("GetPositronActionsOperation", "{}").body();
    assertTrue(actions.contains("\"id\":\"action.custom.pirate\""), actions);
    assertTrue(actions.contains("\"title\":\"Team outline\"") && !actions.contains("\"title\":\"Outline\""), actions);

    browser.post(CONFIG, "{\"oxygen.positron.plugin.ignore.actions\":\"action.custom.pirate\"}");
    assertFalse(browser.operation("GetPositronActionsOperation", "{}").body().contains("action.custom.pirate"));
    browser.post(CONFIG, "{\"oxygen.positron.plugin.ignore.actions\":null,\"oxygen.positron.plugin.actions.folder\":null}");
  }

  @Test
  void licenceRefusals() throws Exception {
    WebHost.Browser browser = admin();
    String denied = browser.execute("action.outline", "Hi");
    assertTrue(denied.contains("not%20supported%20by%20your%20current%20license") && denied.contains("\"type\":\"error\""), denied);
    assertEquals("LICENSE_SERVER_VALIDATION_NOT_USED",
        browser.operation("com.valtevik.positron.enterprise.licenseserver.CheckLicenseServerOperation", "{}").body());

    browser.post(CONFIG, "{\"oxygen.positron.plugin.license.server.url\":\"" + web.ai.getBaseUrl() + "licensing\","
        + "\"oxygen.positron.plugin.license.server.user\":\"reviewer\",\"oxygen.positron.plugin.license.server.pass\":\"secret\"}");
    try {
      assertEquals("REJECTED", browser.operation("com.valtevik.positron.enterprise.licenseserver.CheckLicenseServerOperation", "{}").body());
      assertTrue(browser.execute("action.outline", "Hi").contains("could%20not%20allocate%20a%20license"));
      assertEquals("OK", browser.operation("com.valtevik.positron.enterprise.licenseserver.HandleUnlicensedDiffUsageOperation", "{}").body());
    } finally {
      browser.post(CONFIG, "{\"oxygen.positron.plugin.license.server.url\":null}");
    }
  }
}
