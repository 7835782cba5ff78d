/*
 * Stand-in for the sign-in server of the product's server (device-code, refresh-token and authorization-code
 * grants, revocation, the authorize and verification pages). Served by AIServicesStandIn over HTTPS on 127.0.0.1
 * with a self-signed certificate made at start. Tokens are HMAC-signed JWTs. The system property
 * positron.signin.unverified=true signs in an account whose e-mail is not verified yet.
 */
package com.valtevik.positron.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.valtevik.positron.stubs.server.AIServicesStandIn.Reply;

/**
 * The sign-in endpoints and the tokens they issue.
 */
public class SignInStandIn {

  /**
   * The client id the product's server announces.
   */
  public static final String CLIENT_ID = "stand-in-client";

  private static final String PASSWORD = "stand-in";
  private static final SecureRandom RANDOM = new SecureRandom();

  private final AIServicesStandIn server;
  private final byte[] secret = new byte[32];
  private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
  private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
  /** Device code to "verification page requested". */
  private final Map<String, Boolean> deviceCodes = new ConcurrentHashMap<>();
  private final Map<String, String> userCodes = new ConcurrentHashMap<>();
  /** Authorization code to its redirect URI. */
  private final Map<String, String> authorizationCodes = new ConcurrentHashMap<>();
  private String name = "Test User";
  private String email = "test.user@localhost";
  private final boolean emailVerified = !Boolean.getBoolean("positron.signin.unverified");

  SignInStandIn(AIServicesStandIn server) {
    this.server = server;
    RANDOM.nextBytes(secret);
  }

  /**
   * Sets the signed-in user that the id tokens describe.
   *
   * @param name  The user's name.
   * @param email The user's e-mail.
   */
  public void setUser(String name, String email) {
    this.name = name;
    this.email = email;
  }

  /**
   * Sends the signed-in user a verification e-mail: here, only the answer says it was sent.
   *
   * @return The answer to the request.
   */
  String sendVerificationEmail() {
    return "Verification e-mail sent to " + email;
  }

  /**
   * Makes every access token issued so far invalid, as when they expire.
   */
  public void expireAccessTokens() {
    accessTokens.clear();
  }

  /**
   * Only membership in the set counts. The exp claim and the signature are not checked, so a token
   * stays valid past its hour until expireAccessTokens clears the set.
   */
  boolean isAccessToken(String token) {
    return token != null && accessTokens.contains(token);
  }

  ObjectNode authDetails() {
    return AIServicesStandIn.MAPPER.createObjectNode().put("authDomain", server.getAuthDomain()).put("clientId", CLIENT_ID)
        .put("apiScope", "llm:read").put("apiAudience", server.getBaseUrl());
  }

  /**
   * @return The reply of a sign-in path, null for another path.
   */
  Reply handle(String path, Map<String, String> query, byte[] body, String contentType) throws Exception {
    // Azure AD's authorize page, /{tenant}/oauth2/v2.0/authorize, answers as this server's own.
    switch (path.matches("/[^/]+/oauth2/v2\\.0/authorize") ? "/authorize" : path) {
      case "/oauth/device/code": {
        Map<String, String> form = params(body, contentType);
        if (!CLIENT_ID.equals(form.get("client_id"))) {
          return oauthError(401, "unauthorized_client", "Unknown client.");
        }
        String deviceCode = random();
        String userCode = random().substring(0, 8).toUpperCase();
        deviceCodes.put(deviceCode, false);
        userCodes.put(userCode, deviceCode);
        return Reply.json(200, AIServicesStandIn.MAPPER.createObjectNode().put("device_code", deviceCode).put("user_code", userCode)
            .put("verification_uri", "https://" + server.getAuthDomain() + "/activate")
            .put("verification_uri_complete", "https://" + server.getAuthDomain() + "/activate?user_code=" + userCode)
            .put("expires_in", 900).put("interval", 1));
      }
      case "/activate": {
        String deviceCode = userCodes.remove(String.valueOf(query.get("user_code")));
        if (deviceCode == null) {
          return Reply.text(404, "Unknown or used code.");
        }
        // Opening the verification link confirms the device at once, with no sign-in or consent
        // step such as a real verification page asks for.
        deviceCodes.put(deviceCode, true);
        return new Reply(200, "text/html; charset=utf-8",
            ("<html><body>Device confirmed for " + email + ". You may close this page.</body></html>").getBytes(StandardCharsets.UTF_8), Map.of());
      }
      case "/authorize": {
        String redirect = query.get("redirect_uri");
        if (!CLIENT_ID.equals(query.get("client_id")) || redirect == null || !"code".equals(query.get("response_type"))) {
          return Reply.text(400, "Invalid authorization request.");
        }
        // The code is issued without any sign-in page, so the redirect comes straight back. When
        // the code is exchanged, only the stored redirect URI is checked against the request.
        String code = random();
        authorizationCodes.put(code, redirect);
        String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
            + (query.containsKey("state") ? "&state=" + java.net.URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8) : "");
        return new Reply(302, "text/plain", new byte[0], Map.of("Location", location));
      }
      case "/oauth/token":
        return token(params(body, contentType));
      case "/oauth/revoke":
        refreshTokens.remove(String.valueOf(params(body, contentType).get("token")));
        return new Reply(200, "application/json", new byte[0], Map.of());
      default:
        return null;
    }
  }

  private Reply token(Map<String, String> form) throws Exception {
    if (!CLIENT_ID.equals(form.get("client_id"))) {
      return oauthError(401, "unauthorized_client", "Unknown client.");
    }
    String grant = String.valueOf(form.get("grant_type"));
    switch (grant) {
      case "urn:ietf:params:oauth:grant-type:device_code": {
        Boolean confirmed = deviceCodes.get(String.valueOf(form.get("device_code")));
        if (confirmed == null) {
          return oauthError(403, "expired_token", "The device code is unknown or expired.");
        }
        if (!confirmed) {
          return oauthError(403, "authorization_pending", "User has yet to authorize the device code.");
        }
        deviceCodes.remove(form.get("device_code"));
        return tokens(true);
      }
      case "refresh_token":
        return refreshTokens.contains(String.valueOf(form.get("refresh_token"))) ? tokens(false)
            : oauthError(403, "invalid_grant", "Unknown or invalid refresh token.");
      case "authorization_code": {
        String redirect = authorizationCodes.remove(String.valueOf(form.get("code")));
        return redirect != null && redirect.equals(form.get("redirect_uri")) ? tokens(true)
            : oauthError(403, "invalid_grant", "Invalid authorization code.");
      }
      default:
        return oauthError(400, "unsupported_grant_type", "Unsupported grant type: " + grant);
    }
  }

  private Reply tokens(boolean withRefreshToken) throws Exception {
    long now = System.currentTimeMillis() / 1000;
    String accessToken = jwt(AIServicesStandIn.MAPPER.createObjectNode().put("sub", "user|" + email)
        .put("aud", server.getBaseUrl()).put("scope", "openid profile email offline_access llm:read")
        .put("iat", now).put("exp", now + 3600).put("jti", random()));
    accessTokens.add(accessToken);
    ObjectNode response = AIServicesStandIn.MAPPER.createObjectNode().put("access_token", accessToken)
        .put("id_token", jwt(AIServicesStandIn.MAPPER.createObjectNode().put("sub", "user|" + email).put("aud", CLIENT_ID)
            .put("name", name).put("email", email).put("email_verified", emailVerified).put("iat", now).put("exp", now + 36000)))
        .put("token_type", "Bearer").put("expires_in", 3600);
    if (withRefreshToken) {
      String refreshToken = random();
      refreshTokens.add(refreshToken);
      response.put("refresh_token", refreshToken);
    }
    return Reply.json(200, response);
  }

  private String jwt(JsonNode claims) throws Exception {
    Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
    String unsigned = encoder.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
        + "." + encoder.encodeToString(AIServicesStandIn.MAPPER.writeValueAsBytes(claims));
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(secret, "HmacSHA256"));
    return unsigned + "." + encoder.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.US_ASCII)));
  }

  private static Reply oauthError(int status, String error, String description) throws Exception {
    return Reply.json(status, AIServicesStandIn.MAPPER.createObjectNode().put("error", error).put("error_description", description));
  }

  /**
   * The parameters of a form-encoded or JSON body.
   */
  private static Map<String, String> params(byte[] body, String contentType) throws Exception {
    if (contentType != null && contentType.contains("json")) {
      Map<String, String> values = new ConcurrentHashMap<>();
      AIServicesStandIn.MAPPER.readTree(body).fields().forEachRemaining(f -> values.put(f.getKey(), f.getValue().asText()));
      return values;
    }
    return AIServicesStandIn.parseForm(new String(body, StandardCharsets.UTF_8));
  }

  private static String random() {
    byte[] bytes = new byte[18];
    RANDOM.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  /**
   * An SSL context with a certificate for 127.0.0.1 made now by the JDK's keytool.
   */
  static SSLContext selfSignedContext() throws Exception {
    File dir = Files.createTempDirectory("stand-in-tls").toFile();
    File store = new File(dir, "keystore.p12");
    Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
        "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
        "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
        "-keystore", store.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
        .redirectErrorStream(true).start();
    String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (keytool.waitFor() != 0) {
      throw new IllegalStateException("keytool failed: " + output);
    }
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(store)) {
      keyStore.load(in, PASSWORD.toCharArray());
    }
    store.delete();
    dir.delete();
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keyStore, PASSWORD.toCharArray());
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keyManagers.getKeyManagers(), null, null);
    return context;
  }
}
