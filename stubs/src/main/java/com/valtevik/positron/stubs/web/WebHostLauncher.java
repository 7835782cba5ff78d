/*
 * Stand-in for the web host (the web editor's server): reads the web plugin's descriptor, creates the classes it
 * declares and serves on 127.0.0.1 the plugin servlets, the author operations on the document opened for each
 * session, the administration page of the plugin and the plugin's static folders.
 */
package com.valtevik.positron.stubs.web;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valtevik.positron.stubs.server.AIServicesStandIn;
import com.valtevik.positron.stubs.server.SignInStandIn;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ro.sync.ecss.extensions.api.AuthorOperationException;
import ro.sync.ecss.extensions.api.webapp.AuthorOperationWithResult;
import ro.sync.ecss.extensions.api.webapp.WebappRestSafe;
import ro.sync.ecss.extensions.api.webapp.plugin.ServletPluginConfigExtension;
import ro.sync.ecss.extensions.api.webapp.plugin.ServletPluginExtension;
import ro.sync.ecss.extensions.api.webapp.plugin.servlet.ServletConfig;
import ro.sync.exml.plugin.PluginDescriptor;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * The web host stand-in.
 * <pre>
 * /plugins-dispatcher/&lt;servlet path&gt;/...      the plugin's servlets (the config servlet renders the admin page)
 * /plugin-resources/&lt;href&gt;/...                 the plugin's static folders
 * POST /editor/open?url=&amp;doctype=&amp;user=      opens the XML body as the session's document
 * GET  /editor/document                          the session's document text
 * POST /editor/selection?start=&amp;end=           selects [start, end) in the session's document
 * GET  /editor/highlights                        the highlights of the session's document
 * POST /editor/operation                         {"operation": class name, "args": {...}}: runs a @WebappRestSafe author operation
 * POST /admin/login?password=                    makes the session an administrator's
 * </pre>
 * The session is the JSESSIONID cookie (made on the first request).
 */
public class WebHostLauncher {

  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final String SESSION_COOKIE = "JSESSIONID";

  private final File pluginDir;
  private final File dataDir;
  private final String adminPassword;
  private final WebWorkspace workspace;
  private final Map<String, ServletPluginExtension> servlets = new LinkedHashMap<>();
  private final Map<String, File> staticFolders = new HashMap<>();
  private final Map<String, WebEditingSession> documents = new ConcurrentHashMap<>();
  private final Set<String> adminSessions = ConcurrentHashMap.newKeySet();
  private ClassLoader pluginLoader;
  private Object plugin;
  private HttpServer server;

  /**
   * @param pluginDir     The plugin folder, holding plugin.xml.
   * @param dataDir       The web application's data folder (OXYGEN_WEBAPP_DATA_DIR).
   * @param workspace     The workspace.
   * @param adminPassword The administrator's password.
   */
  public WebHostLauncher(File pluginDir, File dataDir, WebWorkspace workspace, String adminPassword) {
    this.pluginDir = pluginDir;
    this.dataDir = dataDir;
    this.workspace = workspace;
    this.adminPassword = adminPassword;
  }

  /**
   * Starts the plugin from its descriptor and serves it.
   *
   * @param port     The port, 0 for a free one.
   * @param pluginId The plugin ID to use instead of the descriptor's (another edition of the plugin), or null.
   */
  public void start(int port, String pluginId) throws Exception {
    PluginWorkspaceProvider.setPluginWorkspace(workspace.getHost());
    workspace.loadTranslations(new File(pluginDir, "i18n/translation.xml"));
    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(pluginDir, "plugin.xml")).getDocumentElement();

    List<URL> libraries = new ArrayList<>();
    NodeList libraryElements = root.getElementsByTagName("library");
    for (int i = 0; i < libraryElements.getLength(); i++) {
      libraries.add(new File(pluginDir, ((Element) libraryElements.item(i)).getAttribute("name")).toURI().toURL());
    }
    pluginLoader = new URLClassLoader(libraries.toArray(new URL[0]), getClass().getClassLoader());

    PluginDescriptor descriptor = new PluginDescriptor(pluginId != null ? pluginId : root.getAttribute("id"),
        root.getAttribute("name"), root.getAttribute("version"), pluginDir);
    plugin = pluginLoader.loadClass(root.getAttribute("class")).getConstructor(PluginDescriptor.class).newInstance(descriptor);

    ServletConfig config = () -> name -> "OXYGEN_WEBAPP_DATA_DIR".equals(name) ? dataDir : null;
    NodeList extensions = root.getElementsByTagName("extension");
    for (int i = 0; i < extensions.getLength(); i++) {
      Element extension = (Element) extensions.item(i);
      if ("WebappServlet".equals(extension.getAttribute("type"))) {
        ServletPluginExtension servlet = (ServletPluginExtension) pluginLoader.loadClass(extension.getAttribute("class"))
            .getConstructor().newInstance();
        servlet.init(config);
        servlets.put(servlet.getPath(), servlet);
      } else if ("WebappStaticResourcesFolder".equals(extension.getAttribute("type"))) {
        staticFolders.put(extension.getAttribute("href"), new File(pluginDir, extension.getAttribute("path")));
      }
    }

    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    server.createContext("/", this::handle);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
  }

  /**
   * @return The base URL, ending with '/'.
   */
  public String getBaseUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  /**
   * @return The plugin object made from the descriptor's class.
   */
  public Object getPlugin() {
    return plugin;
  }

  /**
   * Stops serving.
   */
  public void stop() {
    server.stop(0);
    ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
  }

  private void handle(HttpExchange exchange) throws IOException {
    String sessionId = sessionOf(exchange);
    String path = exchange.getRequestURI().getPath();
    try {
      if (path.startsWith("/plugins-dispatcher/")) {
        dispatch(exchange, path.substring("/plugins-dispatcher/".length()), sessionId);
      } else if (path.startsWith("/plugin-resources/")) {
        serveStatic(exchange, path.substring("/plugin-resources/".length()));
      } else if (path.startsWith("/editor/")) {
        editor(exchange, path.substring("/editor/".length()), sessionId);
      } else if ("/admin/login".equals(path) && "POST".equals(exchange.getRequestMethod())) {
        boolean admin = adminPassword.equals(DispatchedExchange.queryParameter(exchange.getRequestURI().getRawQuery(), "password"));
        if (admin) {
          adminSessions.add(sessionId);
        }
        send(exchange, admin ? 200 : 403, "text/plain", admin ? "ok" : "Wrong password.");
      } else {
        send(exchange, 404, "text/plain", "Not found: " + path);
      }
    } catch (Exception e) {
      send(exchange, 500, "text/plain", String.valueOf(e));
    }
  }

  private String sessionOf(HttpExchange exchange) {
    String cookies = exchange.getRequestHeaders().getFirst("Cookie");
    if (cookies != null) {
      for (String cookie : cookies.split(";")) {
        String[] pair = cookie.trim().split("=", 2);
        if (pair.length == 2 && SESSION_COOKIE.equals(pair[0])) {
          return pair[1];
        }
      }
    }
    String sessionId = UUID.randomUUID().toString();
    exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + sessionId + "; Path=/; HttpOnly");
    return sessionId;
  }

  private void dispatch(HttpExchange exchange, String servletPathAndInfo, String sessionId) throws Exception {
    int slash = servletPathAndInfo.indexOf('/');
    ServletPluginExtension servlet = servlets.get(slash < 0 ? servletPathAndInfo : servletPathAndInfo.substring(0, slash));
    if (servlet == null) {
      send(exchange, 404, "text/plain", "No plugin servlet at " + servletPathAndInfo);
      return;
    }
    boolean adminOnly = servlet.requiresAuthorization() || servlet instanceof ServletPluginConfigExtension;
    if (adminOnly && !adminSessions.contains(sessionId)) {
      send(exchange, 401, "text/plain", "Sign in as administrator first (POST /admin/login).");
      return;
    }
    DispatchedExchange dispatched = new DispatchedExchange(exchange, slash < 0 ? "/" : servletPathAndInfo.substring(slash), sessionId);
    if ("POST".equals(exchange.getRequestMethod())) {
      servlet.doPost(dispatched, dispatched);
    } else {
      servlet.doGet(dispatched, dispatched);
    }
    dispatched.finish();
  }

  private void serveStatic(HttpExchange exchange, String hrefAndFile) throws IOException {
    int slash = hrefAndFile.indexOf('/');
    File folder = slash < 0 ? null : staticFolders.get(hrefAndFile.substring(0, slash));
    File file = folder == null ? null : new File(folder, hrefAndFile.substring(slash + 1)).getCanonicalFile();
    if (file == null || !file.getPath().startsWith(folder.getCanonicalPath() + File.separator) || !file.isFile()) {
      send(exchange, 404, "text/plain", "Not found.");
      return;
    }
    String type = Files.probeContentType(file.toPath());
    sendBytes(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
  }

  private void editor(HttpExchange exchange, String action, String sessionId) throws Exception {
    String query = exchange.getRequestURI().getRawQuery();
    if ("open".equals(action)) {
      String url = DispatchedExchange.queryParameter(query, "url");
      String content = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      WebEditingSession document = new WebEditingSession(content,
          new URL(url != null ? url : new File(dataDir, "document.xml").toURI().toString()),
          DispatchedExchange.queryParameter(query, "doctype"),
          DispatchedExchange.queryParameter(query, "user"));
      document.getEditingContext().setAttribute("session-id", sessionId);
      documents.put(sessionId, document);
      send(exchange, 200, "text/plain", "ok");
      return;
    }
    WebEditingSession document = documents.get(sessionId);
    if (document == null) {
      send(exchange, 409, "text/plain", "No document is opened for this session (POST /editor/open).");
      return;
    }
    switch (action) {
      case "document":
        send(exchange, 200, "application/xml", document.getText());
        break;
      case "selection":
        document.setSelection(Integer.parseInt(DispatchedExchange.queryParameter(query, "start")),
            Integer.parseInt(DispatchedExchange.queryParameter(query, "end")));
        send(exchange, 200, "text/plain", "ok");
        break;
      case "highlights":
        ArrayNode highlights = MAPPER.createArrayNode();
        for (Object[] highlight : document.describeHighlights()) {
          highlights.addObject().put("start", (Integer) highlight[0]).put("end", (Integer) highlight[1])
              .set("data", MAPPER.valueToTree(highlight[2]));
        }
        send(exchange, 200, "application/json", highlights.toString());
        break;
      case "operation":
        runOperation(exchange, document);
        break;
      default:
        send(exchange, 404, "text/plain", "Not found: " + action);
    }
  }

  /**
   * Runs an author operation, by class name, with the arguments as the browser sends them: every
   * value that is not a string is passed as its JSON text.
   */
  private void runOperation(HttpExchange exchange, WebEditingSession document) throws Exception {
    JsonNode request = MAPPER.readTree(exchange.getRequestBody());
    Class<?> operationClass = pluginLoader.loadClass(request.path("operation").asText());
    if (!AuthorOperationWithResult.class.isAssignableFrom(operationClass) || !operationClass.isAnnotationPresent(WebappRestSafe.class)) {
      send(exchange, 403, "text/plain", operationClass.getName() + " may not be invoked through REST.");
      return;
    }
    Map<String, Object> args = new HashMap<>();
    for (Iterator<Map.Entry<String, JsonNode>> it = request.path("args").fields(); it.hasNext();) {
      Map.Entry<String, JsonNode> arg = it.next();
      args.put(arg.getKey(), arg.getValue().isTextual() ? arg.getValue().asText() : arg.getValue().toString());
    }
    AuthorOperationWithResult operation = (AuthorOperationWithResult) operationClass.getConstructor().newInstance();
    try {
      String result = operation.doOperation(document.getModel(), args::get);
      if (result == null) {
        send(exchange, 204, "text/plain", null);
      } else {
        send(exchange, 200, "text/plain", result);
      }
    } catch (AuthorOperationException e) {
      send(exchange, e.isOperationRejectedOnPurpose() ? 400 : 500, "text/plain", String.valueOf(e.getMessage()));
    }
  }

  private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
    sendBytes(exchange, status, contentType, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
  }

  private static void sendBytes(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", contentType + (contentType.startsWith("text/") ? "; charset=utf-8" : ""));
    exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
    if (body != null) {
      exchange.getResponseBody().write(body);
    }
    exchange.close();
  }

  /**
   * Makes this JVM's HTTPS connections trust the certificate the server at host:port shows, besides the usual
   * authorities, as a host trusts the sign-in server it is configured with.
   */
  public static void trustCertificateOf(String hostAndPort) throws Exception {
    String[] parts = hostAndPort.split(":");
    X509Certificate[][] shown = new X509Certificate[1][];
    SSLContext probe = SSLContext.getInstance("TLS");
    probe.init(null, new TrustManager[] {new X509TrustManager() {
      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) {
        // Not a client.
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType) {
        shown[0] = chain;
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
      }
    }}, null);
    try (SSLSocket socket = (SSLSocket) probe.getSocketFactory().createSocket(parts[0], Integer.parseInt(parts[1]))) {
      socket.startHandshake();
    }
    KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
    trusted.load(null, null);
    TrustManagerFactory defaults = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    defaults.init((KeyStore) null);
    int i = 0;
    for (TrustManager manager : defaults.getTrustManagers()) {
      for (Certificate certificate : ((X509TrustManager) manager).getAcceptedIssuers()) {
        trusted.setCertificateEntry("ca" + i++, certificate);
      }
    }
    trusted.setCertificateEntry("sign-in", shown[0][0]);
    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    factory.init(trusted);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(null, factory.getTrustManagers(), null);
    SSLContext.setDefault(context);
    HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
  }

  /**
   * Points the plugin's options, where they are not set, at the AI services and sign-in stand-in.
   *
   * @param workspace The workspace.
   * @param ai        The AI services stand-in.
   * @param port      The web host's port.
   */
  public static void pointAt(WebWorkspace workspace, AIServicesStandIn ai, int port) {
    String base = ai.getBaseUrl();
    Map<String, String> defaults = new LinkedHashMap<>();
    defaults.put("positron.server.url", base);
    // The plugin writes the sign-in domain into https://<domain>/... percent-encoded, so it can carry no port.
    defaults.put("positron.auth.domain", ai.getAuthDomain().replaceFirst(":443$", ""));
    defaults.put("positron.client.id", SignInStandIn.CLIENT_ID);
    defaults.put("positron.client.secret", "stand-in-secret");
    defaults.put("positron.redirect.url", "http://127.0.0.1:" + port + "/plugins-dispatcher/positron-auth/callback");
    defaults.put("positron.auth.audience", base);
    defaults.put("web.ai.positron.selected.connector", "open-ai-connector");
    defaults.put("web-ai-positron-direct.connector.param.open-ai-connector.base_URL_param", base);
    defaults.put("web-ai-positron-direct.connector.param.open-ai-connector.ai_key_param",
        workspace.getHost().getUtilAccess().encrypt(AIServicesStandIn.DEFAULT_API_KEY));
    defaults.forEach((key, value) -> {
      if (workspace.getOption(key, null) == null) {
        workspace.setOption(key, value);
      }
    });
  }

  /**
   * Starts the AI services stand-in with its HTTPS sign-in part on port 443 when this machine allows it: the web
   * plugin reaches the sign-in domain only on the default HTTPS port. While another process holds the port, it
   * waits up to a minute for it (another test run on this machine ends and frees it).
   *
   * @return The AI services stand-in.
   */
  public static AIServicesStandIn startAIStandIn() throws Exception {
    try {
      for (int waited = 0;; waited++) {
        try {
          return new AIServicesStandIn(0, 443, AIServicesStandIn.DEFAULT_API_KEY);
        } catch (java.net.BindException e) {
          if (waited >= 60 || !String.valueOf(e.getMessage()).contains("in use")) {
            throw e;
          }
          Thread.sleep(1000);
        }
      }
    } catch (IOException e) {
      System.err.println("Port 443 is not available (" + e + "): the web plugin's sign-in cannot reach the stand-in.");
      return new AIServicesStandIn(0, 0, AIServicesStandIn.DEFAULT_API_KEY);
    }
  }

  /**
   * Starts the AI services stand-in and the web host with the web plugin.
   *
   * @param args [--plugin-dir dir] [--port n] [--data-dir dir] [--options file.properties] [--plugin-id id]
   *             [--admin-password p] [--no-ai-stand-in] [-o key=value]...
   */
  public static void main(String[] args) throws Exception {
    Map<String, String> settings = new HashMap<>();
    Map<String, String> options = new LinkedHashMap<>();
    for (int i = 0; i < args.length; i++) {
      if ("--no-ai-stand-in".equals(args[i])) {
        settings.put("no-ai", "true");
      } else if ("-o".equals(args[i])) {
        String[] option = args[++i].split("=", 2);
        options.put(option[0], option.length > 1 ? option[1] : null);
      } else {
        settings.put(args[i].replaceFirst("^--", ""), args[++i]);
      }
    }
    File dataDir = settings.containsKey("data-dir") ? new File(settings.get("data-dir"))
        : Files.createTempDirectory("web-host-data").toFile();
    dataDir.mkdirs();
    int port = Integer.parseInt(settings.getOrDefault("port", "0"));
    WebWorkspace workspace = new WebWorkspace(dataDir, settings.containsKey("options") ? new File(settings.get("options")) : null);
    options.forEach(workspace::setOption);
    String adminPassword = settings.getOrDefault("admin-password", UUID.randomUUID().toString().substring(0, 8));
    WebHostLauncher host = new WebHostLauncher(new File(settings.getOrDefault("plugin-dir", "003_positron")), dataDir, workspace, adminPassword);
    AIServicesStandIn ai = null;
    if (!settings.containsKey("no-ai")) {
      ai = startAIStandIn();
      trustCertificateOf(ai.getAuthDomain());
      if (port == 0) {
        try (java.net.ServerSocket free = new java.net.ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
          port = free.getLocalPort();
        }
      }
      pointAt(workspace, ai, port);
    }
    try {
      host.start(port, settings.get("plugin-id"));
    } catch (Exception e) {
      if (ai != null) {
        ai.stop();
      }
      throw e;
    }
    System.out.println("Web host stand-in: " + host.getBaseUrl() + "  (data folder " + dataDir + ", admin password " + adminPassword + ")");
    if (ai != null) {
      System.out.println("AI services stand-in: " + ai.getBaseUrl() + "  sign-in: https://" + ai.getAuthDomain());
    }
  }
}
