/*
 * Stand-in for the AI services the connectors call (OpenAI, MS Azure OpenAI, Google Gemini, Google Vertex AI
 * with its OAuth2 token endpoint), for the product's own server (/api/...), and for the licence server.
 * The sign-in server is in SignInStandIn. It listens on 127.0.0.1 only and computes every answer from the request.
 */
package com.valtevik.positron.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The AI services stand-in: one HTTP and one HTTPS server on 127.0.0.1 answering the same paths.
 */
public class AIServicesStandIn {

  /**
   * The API key accepted when none is given.
   */
  public static final String DEFAULT_API_KEY = "stand-in-key";

  /**
   * Credits granted to the signed-in user.
   */
  public static final int TOTAL_CREDITS = 1000;

  /**
   * Pause after each streamed chunk, in milliseconds.
   */
  private static final int STREAM_DELAY_MS = 20;

  /**
   * Words that make the moderation flag a text.
   */
  private static final List<String> FLAGGED_WORDS = List.of("kill", "violence", "hate");

  private static final Pattern AZURE_PATH = Pattern.compile("/openai/deployments/([^/]+)/chat/completions");
  private static final Pattern VERTEX_PATH = Pattern.compile("/v1/projects/[^/]+/locations/[^/]+/endpoints/openapi/chat/completions");

  static final ObjectMapper MAPPER = new ObjectMapper();

  private final String apiKey;
  private final HttpServer http;
  private final HttpsServer https;
  private final ExecutorService executor = Executors.newCachedThreadPool();
  private final SignInStandIn signIn;
  private final Set<String> vertexTokens = ConcurrentHashMap.newKeySet();
  private final AtomicInteger usedCredits = new AtomicInteger();
  private volatile int totalCredits = TOTAL_CREDITS;
  private final AtomicInteger actionsServed = new AtomicInteger();
  private final AtomicInteger ids = new AtomicInteger();

  /**
   * An answer: status, content type, body and extra headers.
   */
  record Reply(int status, String contentType, byte[] body, Map<String, String> headers) {
    static Reply json(int status, Object value) throws IOException {
      return new Reply(status, "application/json", MAPPER.writeValueAsBytes(value), Map.of());
    }
    static Reply text(int status, String text) {
      return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8), Map.of());
    }
  }

  /**
   * Starts the stand-in.
   *
   * @param port      HTTP port, 0 for a free one.
   * @param httpsPort HTTPS port, 0 for a free one.
   * @param apiKey    The API key the AI service paths accept.
   *
   * @throws Exception When the servers cannot start.
   */
  public AIServicesStandIn(int port, int httpsPort, String apiKey) throws Exception {
    this.apiKey = apiKey;
    InetAddress local = InetAddress.getByName("127.0.0.1");
    http = HttpServer.create(new InetSocketAddress(local, port), 0);
    try {
      https = HttpsServer.create(new InetSocketAddress(local, httpsPort), 0);
    } catch (IOException e) {
      // The HTTP server holds its port from its creation.
      http.stop(0);
      throw e;
    }
    https.setHttpsConfigurator(new HttpsConfigurator(SignInStandIn.selfSignedContext()));
    signIn = new SignInStandIn(this);
    for (HttpServer server : List.of(http, https)) {
      server.createContext("/", this::handle);
      server.setExecutor(executor);
      server.start();
    }
  }

  /**
   * @return The HTTP base URL, ending with '/'.
   */
  public String getBaseUrl() {
    return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
  }

  /**
   * @return The host and port of the HTTPS sign-in domain.
   */
  public String getAuthDomain() {
    return "127.0.0.1:" + https.getAddress().getPort();
  }

  /**
   * @return The sign-in server part.
   */
  public SignInStandIn getSignIn() {
    return signIn;
  }

  /**
   * Sets the credits granted to the signed-in user (by default {@link #TOTAL_CREDITS}).
   */
  public void setTotalCredits(int totalCredits) {
    this.totalCredits = totalCredits;
  }

  /**
   * @return The credits counted so far for the requests served to the signed-in user.
   */
  public int getUsedCredits() {
    return usedCredits.get();
  }

  /**
   * Stops both servers.
   */
  public void stop() {
    http.stop(0);
    https.stop(0);
    executor.shutdownNow();
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      Reply reply = route(exchange, exchange.getRequestURI().getPath(), exchange.getRequestBody().readAllBytes());
      if (reply != null) {
        send(exchange, reply);
      }
    } catch (Exception e) {
      send(exchange, Reply.json(500, error(String.valueOf(e.getMessage()), "server_error")));
    } finally {
      exchange.close();
    }
  }

  private Reply route(HttpExchange ex, String path, byte[] body) throws Exception {
    Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
    String action = query.getOrDefault("action", "");
    if (action.startsWith("LIC_")) {
      // The licence server never grants a licence.
      return Reply.text(200, "LIC_REJECTED\tNo licence is granted by the licence server stand-in.");
    }
    Matcher azure = AZURE_PATH.matcher(path);
    switch (path) {
      case "/v1/chat/completions":
      case "/v1beta/openai/chat/completions":
        return hasKey(ex, false) ? chat(ex, json(body), null, false) : invalidKey();
      case "/v1/moderations":
        return hasKey(ex, false) ? moderate(json(body)) : invalidKey();
      case "/v1/audio/transcriptions":
        return hasKey(ex, false) ? transcribe(ex, body) : invalidKey();
      case "/token":
        return vertexToken(parseForm(new String(body, StandardCharsets.UTF_8)));
      case "/api/authDetails":
        return Reply.json(200, signIn.authDetails());
      case "/api/v3/external-action":
        return signIn.isAccessToken(bearer(ex)) ? chat(ex, json(body), null, true) : notSignedIn();
      case "/api/v3/usage":
        return signIn.isAccessToken(bearer(ex)) ? Reply.json(200, usage()) : notSignedIn();
      case "/api/v3/speech-to-text":
        return signIn.isAccessToken(bearer(ex)) ? productSpeech(json(body)) : notSignedIn();
      case "/api/users/resendEmail":
        return signIn.isAccessToken(bearer(ex)) ? Reply.text(202, signIn.sendVerificationEmail()) : notSignedIn();
      default:
        if (azure.matches()) {
          if (query.get("api-version") == null) {
            return Reply.json(404, error("Resource not found", "404"));
          }
          return hasKey(ex, true) ? chat(ex, json(body), azure.group(1), false) : invalidKey();
        }
        if (VERTEX_PATH.matcher(path).matches()) {
          return bearer(ex) != null && vertexTokens.contains(bearer(ex)) ? chat(ex, json(body), null, false)
              : Reply.json(401, MAPPER.createObjectNode().set("error", MAPPER.createObjectNode()
                  .put("code", 401).put("message", "Request had invalid authentication credentials.").put("status", "UNAUTHENTICATED")));
        }
        Reply signInReply = signIn.handle(path, query, body, ex.getRequestHeaders().getFirst("Content-Type"));
        return signInReply != null ? signInReply : Reply.json(404, error("No such path: " + path, "not_found"));
    }
  }

  /**
   * Checks the configured key in "Authorization: Bearer", or in "api-key" when allowed.
   */
  private boolean hasKey(HttpExchange ex, boolean apiKeyHeader) {
    return apiKey.equals(bearer(ex)) || apiKeyHeader && apiKey.equals(ex.getRequestHeaders().getFirst("api-key"));
  }

  private static String bearer(HttpExchange ex) {
    String auth = ex.getRequestHeaders().getFirst("Authorization");
    return auth != null && auth.startsWith("Bearer ") ? auth.substring("Bearer ".length()).trim() : null;
  }

  private static Reply invalidKey() throws IOException {
    return Reply.json(401, error("Incorrect API key provided.", "invalid_api_key"));
  }

  private static Reply notSignedIn() throws IOException {
    return Reply.json(401, MAPPER.createObjectNode().put("message", "The access token is missing, invalid or expired.").put("code", "401"));
  }

  private static ObjectNode error(String message, String code) {
    ObjectNode error = MAPPER.createObjectNode().put("message", message).put("type", "invalid_request_error");
    error.putNull("param");
    error.put("code", code);
    return MAPPER.createObjectNode().set("error", error);
  }

  /**
   * Answers a chat completion request, streamed as SSE when it asks for it.
   *
   * @param model   The model to report, null for the requested one.
   * @param credits true for the product's server, whose answers carry the credits used.
   */
  private Reply chat(HttpExchange ex, JsonNode request, String model, boolean credits) throws IOException {
    ObjectNode message = answer(request);
    String finishReason = message.has("tool_calls") ? "tool_calls" : "stop";
    String id = "chatcmpl-" + ids.incrementAndGet();
    // The engine the request imposes (a reply regenerated with another model) answers first, then the
    // requested model; the product's server gets the imposed and the default model among the action's
    // parameters.
    JsonNode parameters = request.path("parameters");
    String usedModel = model != null ? model : parameters.path("imposed.engine.model").asText(
        request.path("model").asText(parameters.path("default.engine.model").asText("gpt-4.1-2025-04-14")));
    ObjectNode creditsInfo = null;
    if (credits) {
      int cost = 1 + (request.path("messages").toString().length() + message.toString().length()) / 1000;
      int left = totalCredits - usedCredits.get();
      if (cost > left) {
        // The product's server refuses a request that costs more than the plan's credits left (code 015).
        return Reply.json(402, MAPPER.createObjectNode().put("message",
            "Not enough credits: the request needs " + cost + " credits and " + left + " are left.").put("code", "015"));
      }
      actionsServed.incrementAndGet();
      creditsInfo = MAPPER.createObjectNode().put("totalCredits", totalCredits).put("usedCredits", usedCredits.addAndGet(cost));
    }
    if (!request.path("stream").asBoolean()) {
      ObjectNode response = completion(id, "chat.completion", usedModel);
      ((ArrayNode) response.get("choices")).addObject().put("index", 0).put("finish_reason", finishReason).set("message", message);
      if (creditsInfo != null) {
        response.set("creditsUsageInfo", creditsInfo);
      }
      return Reply.json(200, response);
    }
    List<ObjectNode> chunks = new ArrayList<>();
    if (message.has("tool_calls")) {
      chunks.add(message);
    } else {
      // One chunk a word, the first also naming the role.
      Matcher words = Pattern.compile("\\s*\\S+").matcher(message.get("content").asText());
      while (words.find()) {
        ObjectNode delta = MAPPER.createObjectNode();
        if (chunks.isEmpty()) {
          delta.put("role", "assistant");
        }
        chunks.add(delta.put("content", words.group()));
      }
    }
    chunks.add(MAPPER.createObjectNode());
    ex.getResponseHeaders().set("Content-Type", "text/event-stream");
    ex.sendResponseHeaders(200, 0);
    OutputStream out = ex.getResponseBody();
    for (int i = 0; i < chunks.size(); i++) {
      ObjectNode chunk = completion(id, "chat.completion.chunk", usedModel);
      ObjectNode choice = ((ArrayNode) chunk.get("choices")).addObject().put("index", 0);
      choice.set("delta", chunks.get(i));
      if (i == chunks.size() - 1) {
        choice.put("finish_reason", finishReason);
        if (creditsInfo != null) {
          chunk.set("creditsUsageInfo", creditsInfo);
        }
      } else {
        choice.putNull("finish_reason");
      }
      out.write(("data: " + MAPPER.writeValueAsString(chunk) + "\n\n").getBytes(StandardCharsets.UTF_8));
      out.flush();
      try {
        // A word at a time, as a model writes, so that a reply can be stopped while it streams.
        Thread.sleep(STREAM_DELAY_MS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return null;
      }
    }
    out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
    out.flush();
    return null;
  }

  private static ObjectNode completion(String id, String object, String model) {
    ObjectNode response = MAPPER.createObjectNode().put("id", id).put("object", object)
        .put("created", System.currentTimeMillis() / 1000).put("model", model);
    response.putArray("choices");
    return response;
  }

  /**
   * The assistant message: the results of the tools just run, a call to an offered tool that the
   * last user message names, or else a reply to that message.
   */
  static ObjectNode answer(JsonNode request) {
    JsonNode messages = request.path("messages");
    ObjectNode message = MAPPER.createObjectNode().put("role", "assistant");
    StringBuilder toolResults = new StringBuilder();
    int i = messages.size() - 1;
    for (; i >= 0 && "tool".equals(messages.get(i).path("role").asText()); i--) {
      toolResults.insert(0, (toolResults.length() > 0 ? "\n" : "") + text(messages.get(i).path("content")));
    }
    if (i < messages.size() - 1) {
      return message.put("content", "The tool returned: " + toolResults);
    }
    for (; i >= 0 && !"user".equals(messages.get(i).path("role").asText()); i--) {
      // Back to the last user message.
    }
    String userText = i >= 0 ? text(messages.get(i).path("content")) : "";
    for (JsonNode tool : request.path("tools")) {
      JsonNode function = tool.path("function");
      String name = function.path("name").asText();
      int at = name.isEmpty() ? -1 : userText.indexOf(name);
      if (at >= 0) {
        String rest = userText.substring(at + name.length()).trim();
        ObjectNode arguments = MAPPER.createObjectNode();
        JsonNode properties = function.path("parameters").path("properties");
        // "name=value" for the tool's parameters: each value runs to the next parameter's name; else the text after
        // the tool's name goes into every string parameter.
        Matcher named = Pattern.compile("(?<![^\\s])(" + String.join("|", (Iterable<String>) properties::fieldNames) + ")=")
            .matcher(rest);
        boolean found = properties.size() > 0 && named.find();
        while (found) {
          String key = named.group(1);
          int from = named.end();
          found = named.find();
          arguments.put(key, rest.substring(from, found ? named.start() : rest.length()).trim());
        }
        boolean noneNamed = arguments.isEmpty();
        properties.fields().forEachRemaining(p -> {
          if (noneNamed && "string".equals(p.getValue().path("type").asText())) {
            arguments.put(p.getKey(), rest);
          }
        });
        ObjectNode call = message.putNull("content").putArray("tool_calls").addObject()
            .put("index", 0).put("id", "call_" + Math.abs((name + rest).hashCode())).put("type", "function");
        call.putObject("function").put("name", name).put("arguments", arguments.toString());
        return message;
      }
    }
    return message.put("content", "Reply to: " + userText);
  }

  /**
   * The text of a message content: a string, or the text parts of an array.
   */
  private static String text(JsonNode content) {
    if (content.isArray()) {
      StringBuilder text = new StringBuilder();
      for (JsonNode part : content) {
        if (part.has("text")) {
          text.append(text.length() > 0 ? "\n" : "").append(part.get("text").asText());
        }
      }
      return text.toString();
    }
    return content.asText("");
  }

  private static Reply moderate(JsonNode request) throws IOException {
    JsonNode input = request.path("input");
    List<String> texts = new ArrayList<>();
    if (input.isArray()) {
      input.forEach(t -> texts.add(t.isTextual() ? t.asText() : t.path("text").asText()));
    } else {
      texts.add(input.asText());
    }
    ObjectNode response = MAPPER.createObjectNode().put("id", "modr-" + texts.hashCode()).put("model", "omni-moderation-latest");
    ArrayNode results = response.putArray("results");
    for (String text : texts) {
      String lower = text.toLowerCase();
      boolean flagged = FLAGGED_WORDS.stream().anyMatch(lower::contains);
      ObjectNode result = results.addObject().put("flagged", flagged);
      result.putObject("categories").put("violence", flagged);
    }
    return Reply.json(200, response);
  }

  /**
   * Transcription of a multipart upload: its text tells the size and type of the uploaded audio.
   */
  private static Reply transcribe(HttpExchange ex, byte[] body) throws IOException {
    String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
    int at = contentType.indexOf("boundary=");
    if (at < 0) {
      return Reply.json(400, error("Expected a multipart body.", "invalid_request"));
    }
    String boundary = "--" + contentType.substring(at + "boundary=".length()).replace("\"", "");
    Map<String, String> fields = new HashMap<>();
    String fileType = "";
    int fileSize = -1;
    for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
      int headersEnd = part.indexOf("\r\n\r\n");
      if (headersEnd < 0) {
        continue;
      }
      String headers = part.substring(0, headersEnd);
      String data = part.substring(headersEnd + 4, Math.max(headersEnd + 4, part.length() - 2));
      Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
      Matcher type = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(headers);
      if (name.find() && "file".equals(name.group(1))) {
        fileSize = data.length();
        fileType = type.find() ? type.group(1) : "application/octet-stream";
      } else if (name.find(0)) {
        fields.put(name.group(1), data);
      }
    }
    if (fileSize < 0) {
      return Reply.json(400, error("The file part is missing.", "invalid_request"));
    }
    String text = "Transcribed " + fileSize + " bytes of " + fileType + " in " + fields.getOrDefault("language", "auto")
        + " with " + fields.getOrDefault("model", "whisper-1");
    return "text".equals(fields.get("response_format")) ? Reply.text(200, text)
        : Reply.json(200, MAPPER.createObjectNode().put("text", text));
  }

  /**
   * The OAuth2 token endpoint that Google's library calls with a signed JWT assertion.
   */
  private Reply vertexToken(Map<String, String> form) throws Exception {
    if (!"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type"))) {
      return Reply.json(400, MAPPER.createObjectNode().put("error", "unsupported_grant_type"));
    }
    String[] parts = String.valueOf(form.get("assertion")).split("\\.");
    JsonNode claims = parts.length == 3 ? MAPPER.readTree(Base64.getUrlDecoder().decode(parts[1])) : MAPPER.createObjectNode();
    if (!claims.hasNonNull("iss")) {
      return Reply.json(400, MAPPER.createObjectNode().put("error", "invalid_grant").put("error_description", "Invalid JWT assertion."));
    }
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(
        (claims.path("iss").asText() + " " + claims.path("scope").asText() + " " + claims.path("iat").asText()).getBytes(StandardCharsets.UTF_8));
    String token = "ya29.stand-in." + Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    vertexTokens.add(token);
    return Reply.json(200, MAPPER.createObjectNode().put("access_token", token).put("expires_in", 3600).put("token_type", "Bearer"));
  }

  private ObjectNode usage() {
    return MAPPER.createObjectNode().put("totalCredits", totalCredits).put("usedCredits", usedCredits.get())
        .put("actionsServed", actionsServed.get());
  }

  private static Reply productSpeech(JsonNode request) {
    byte[] audio = Base64.getDecoder().decode(request.path("input").asText(""));
    return Reply.text(200, "Transcribed " + audio.length + " bytes of " + request.path("mimeType").asText()
        + " (" + request.path("recordedSeconds").asInt() + " s) in " + request.path("language").asText("auto"));
  }

  private static JsonNode json(byte[] body) throws IOException {
    return body.length == 0 ? MAPPER.createObjectNode() : MAPPER.readTree(body);
  }

  /**
   * Parses "a=b&amp;c=d" (a query or a form body).
   */
  static Map<String, String> parseForm(String form) {
    Map<String, String> values = new HashMap<>();
    if (form != null && !form.isEmpty()) {
      for (String pair : form.split("&")) {
        int eq = pair.indexOf('=');
        values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return values;
  }

  private static void send(HttpExchange ex, Reply reply) throws IOException {
    reply.headers().forEach((k, v) -> ex.getResponseHeaders().set(k, v));
    ex.getResponseHeaders().set("Content-Type", reply.contentType());
    ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
    if (reply.body().length > 0) {
      ex.getResponseBody().write(reply.body());
    }
  }

  /**
   * Starts the stand-in and prints where it answers.
   *
   * @param args [HTTP port [HTTPS port [API key]]]; ports default to free ones.
   *
   * @throws Exception When the servers cannot start.
   */
  public static void main(String[] args) throws Exception {
    AIServicesStandIn standIn = new AIServicesStandIn(
        args.length > 0 ? Integer.parseInt(args[0]) : 0,
        args.length > 1 ? Integer.parseInt(args[1]) : 0,
        args.length > 2 ? args[2] : DEFAULT_API_KEY);
    String base = standIn.getBaseUrl();
    System.out.println("AI services stand-in, API key: " + standIn.apiKey);
    System.out.println("  OpenAI / Gemini / Azure endpoint / product server address: " + base);
    System.out.println("  Vertex AI base URL (system property vertex.ai.base.url): " + base + "  token_uri: " + base + "token");
    System.out.println("  Sign-in domain (HTTPS, self-signed): " + standIn.getAuthDomain());
    System.out.println("  Licence server: " + base + "licensing");
  }
}
