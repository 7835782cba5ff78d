package com.valtevik.positron.vertex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.api.connector.AIConnector;
import com.valtevik.positron.connector.AIConnectorsManager;
import com.valtevik.positron.core.ExternalAICompletionDetailsProvider;
import com.valtevik.positron.services.StandInHost;
import com.valtevik.positron.stubs.server.AIServicesStandIn;
import com.valtevik.positron.vertex.connector.VertexAIConnector;
import com.valtevik.positron.vertex.connector.VertexAIService;
import com.valtevik.positron.vertex.connector.plugin.PositronConnectorsPluginExtension;

import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Vertex AI connector, handed in by its plugin extension and run by the core's provider,
 * against the AI services stand-in.
 */
class VertexConnectorTest {

  private static AIServicesStandIn standIn;

  @BeforeAll
  static void start() throws Exception {
    standIn = StandInHost.start();
    System.setProperty(VertexAIService.BASE_URL_PROPERTY, standIn.getBaseUrl());
    // What the host does when it loads the connector plugin.
    AIConnectorsManager.addPluginExtension(new PositronConnectorsPluginExtension());
  }

  @AfterAll
  static void stop() {
    System.clearProperty(VertexAIService.BASE_URL_PROPERTY);
  }

  /**
   * A service-account key made here, whose token URI is the stand-in's.
   */
  private static String serviceAccountJson() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    String pem = "-----BEGIN PRIVATE KEY-----\n"
        + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
        + "\n-----END PRIVATE KEY-----\n";
    Map<String, String> account = new HashMap<>();
    account.put("type", "service_account");
    account.put("project_id", "test-project");
    account.put("private_key_id", "key-1");
    account.put("private_key", pem);
    account.put("client_email", "tester@test-project.iam.gserviceaccount.com");
    account.put("client_id", "1234");
    account.put("token_uri", standIn.getBaseUrl() + "token");
    return new ObjectMapper().writeValueAsString(account);
  }

  private static ExternalAICompletionDetailsProvider provider(String credentials) {
    AIConnector connector = AIConnectorsManager.getInstance().getConnector(VertexAIConnector.AI_CONNECTOR_ID);
    Map<String, Object> params = new HashMap<>();
    params.put(VertexAIConnector.PROJECT_ID_PARAM_ID, "test-project");
    params.put(VertexAIConnector.LOCATION_PARAM_ID, "europe-west1");
    params.put(VertexAIConnector.CREDENTIALS_PARAM_ID, credentials);
    connector.setResolvedParameters(params);
    return new ExternalAICompletionDetailsProvider(connector, url -> null);
  }

  @Test
  void fetchesTokenWithServiceAccountThenChats() throws Exception {
    List<String> chunks = StandInHost.streamedText(provider(serviceAccountJson()), "Hello Vertex");
    assertTrue(chunks.size() > 2, chunks.toString());
    assertEquals("Reply to: Hello Vertex", String.join("", chunks));
  }

  @Test
  void unreadableCredentialsAreReported() {
    ExternalAICompletionDetailsProvider provider = provider("{\"type\":\"service_account\"}");
    Exception e = assertThrows(Exception.class, () -> StandInHost.streamedText(provider, "Hello"));
    assertTrue(String.valueOf(e.getMessage()).contains("Error reading credential content"), String.valueOf(e.getMessage()));
  }
}
