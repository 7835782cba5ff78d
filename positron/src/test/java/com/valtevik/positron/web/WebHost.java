package com.valtevik.positron.web;

import com.valtevik.positron.stubs.server.AIServicesStandIn;
import com.valtevik.positron.stubs.web.WebHostLauncher;
import com.valtevik.positron.stubs.web.WebWorkspace;

import java.io.File;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

/**
 * The web plugin started from its descriptor by the web host stand-in, on a free 127.0.0.1 port, with the AI
 * services stand-in, and a browser session (cookies) talking to it.
 */
class WebHost {
  static final String DOC = "<topic id=\"t1\"><title>Rivers</title><body><p>The river flows to the sea.</p>"
      + "<codeblock><![CDATA[open && close]]></codeblock><p>Second paragraph here.</p></body></topic>";
  static final String OP = "com.valtevik.positron.author.operations.";

  final AIServicesStandIn ai;
  final WebWorkspace workspace;
  final WebHostLauncher host;
  final File dataDir;

  WebHost(String pluginId) throws Exception {
    dataDir = Files.createTempDirectory("web-host-test").toFile();
    workspace = new WebWorkspace(dataDir, null);
    ai = WebHostLauncher.startAIStandIn();
    WebHostLauncher.trustCertificateOf(ai.getAuthDomain());
    int port;
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    WebHostLauncher.pointAt(workspace, ai, port);
    host = new WebHostLauncher(new File("../003_positron"), dataDir, workspace, "admin-pw");
    host.start(port, pluginId);
  }

  void stop() {
    host.stop();
    ai.stop();
    org.apache.commons.io.FileUtils.deleteQuietly(dataDir);
  }

  /**
   * @return A new browser session.
   */
  Browser browser() {
    return new Browser();
  }

  class Browser {
    final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    HttpResponse<String> send(String method, String url, String body, String... headers) throws Exception {
      HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url.startsWith("http") ? url : host.getBaseUrl() + url))
          .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
      if (headers.length > 0) {
        request.headers(headers);
      }
      return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    String get(String url) throws Exception {
      return send("GET", url, null).body();
    }

    String post(String url, String body) throws Exception {
      return send("POST", url, body).body();
    }

    Browser open(String xml) throws Exception {
      post("editor/open?url=" + host.getBaseUrl() + "docs/doc.xml", xml);
      return this;
    }

    void select(String text) throws Exception {
      int start = get("editor/document").indexOf(text);
      post("editor/selection?start=" + start + "&end=" + (start + text.length()), "");
    }

    /**
     * Runs an author operation; args is the JSON object of its arguments.
     */
    HttpResponse<String> operation(String name, String args) throws Exception {
      return send("POST", "editor/operation", "{\"operation\":\"" + (name.contains(".") ? name : OP + name)
          + "\",\"args\":" + args + "}");
    }

    /**
     * Signs in through the sign-in stand-in, following the redirects as a browser does.
     */
    HttpResponse<String> signIn() throws Exception {
      String authorize = send("GET", "plugins-dispatcher/positron-auth/connect", null).headers().firstValue("Location").orElseThrow();
      String callback = send("GET", authorize, null).headers().firstValue("Location").orElseThrow();
      return send("GET", callback, null);
    }

    String execute(String actionId, String userText) throws Exception {
      return post("plugins-dispatcher/positron-actions/27/execute-action/" + actionId,
          "{\"messages\":[{\"role\":\"user\",\"content\":\"" + userText + "\"}],\"expandedParams\":{}}");
    }
  }
}
