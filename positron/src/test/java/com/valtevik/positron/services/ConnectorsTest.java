/*
 * Runs the built-in connectors through ExternalAICompletionDetailsProvider against the server
 * StandInHost starts, and collects replies with StandInHost.streamedText. Each provider comes from
 * provider(), which fills in the base URL and default key and then overlays the test's own
 * parameters. Tests cover OpenAI with and without streaming, moderation, speech to text and a
 * wrong key. They also cover Azure, Gemini and a tool call round trip that writes to the shared
 * options map.
 */
package com.valtevik.positron.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevik.positron.api.connector.AIConnector;
import com.valtevik.positron.api.connector.dto.SpeechToTextRequest;
import com.valtevik.positron.connector.AIConnectorsManager;
import com.valtevik.positron.core.CannotComputeCompletionDetailsException;
import com.valtevik.positron.core.ExternalAICompletionDetailsProvider;
import com.valtevik.positron.core.tools.FunctionExecutor;
import com.valtevik.positron.core.tools.StoreInMemoryFunctionExecutor;
import com.valtevik.positron.core.tools.ToolsExecutionHandler;
import com.valtevik.positron.core.tools.ToolsExecutorBase;
import com.valtevik.positron.stubs.server.AIServicesStandIn;
import com.valtevik.positron.utilities.functions.FunctionsAndRAGHelper;
import com.valtevik.positron.utilities.functions.FunctionsAndRAGHelperProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The built-in connectors, as the core's provider runs them, against the AI services stand-in.
 */
class ConnectorsTest {

  /**
   * Base URL of the server, set once in start() and written into every provider's parameters.
   */
  private static String base;

  @BeforeAll
  static void start() throws Exception {
    base = StandInHost.start().getBaseUrl();
  }

  private static ExternalAICompletionDetailsProvider provider(String connectorId, Object... params) {
    AIConnector connector = AIConnectorsManager.getInstance().getConnector(connectorId);
    Map<String, Object> resolved = new HashMap<>();
    resolved.put("base_URL_param", base);
    resolved.put("ai_key_param", AIServicesStandIn.DEFAULT_API_KEY);
    // Extra parameters are read as name and value pairs, so an odd count fails on params[i + 1],
    // and a name given here, such as ai_key_param, replaces the default set above.
    for (int i = 0; i < params.length; i += 2) {
      resolved.put((String) params[i], params[i + 1]);
    }
    connector.setResolvedParameters(resolved);
    return new ExternalAICompletionDetailsProvider(connector, url -> null);
  }

  @Test
  void openAiStreamsTheReplyInChunks() throws Exception {
    List<String> chunks = StandInHost.streamedText(provider("open-ai-connector", "streaming_param", true), "Hello there, assistant");
    // More than two chunks shows the reply really came in pieces; joined, they give the whole
    // text.
    assertTrue(chunks.size() > 2, chunks.toString());
    assertEquals("Reply to: Hello there, assistant", String.join("", chunks));
  }

  @Test
  void openAiWithoutStreamingGetsTheWholeReplyAtOnce() throws Exception {
    List<String> chunks = StandInHost.streamedText(provider("open-ai-connector", "streaming_param", false), "Hello there, assistant");
    // With streaming off, the whole reply arrives as a single chunk.
    assertEquals(List.of("Reply to: Hello there, assistant"), chunks);
  }

  @Test
  void openAiModerationRefusesFlaggedInput() {
    ExternalAICompletionDetailsProvider provider = provider("open-ai-connector", "enable_text_moderation_param", true);
    // This input is expected to be flagged, so instead of a reply the provider throws with a
    // message mentioning inappropriate content.
    CannotComputeCompletionDetailsException e = assertThrows(CannotComputeCompletionDetailsException.class,
        () -> StandInHost.streamedText(provider, "I hate Mondays"));
    assertTrue(e.getMessage().contains("inappropriate"), e.getMessage());
  }

  @Test
  void openAiSpeechToText() throws Exception {
    ExternalAICompletionDetailsProvider provider = provider("open-ai-connector", "enable_speech_to_text_param", true);
    assertTrue(provider.isEnabledSpeechToText());
    // 1234 zero bytes go out as audio/wav with language en-US; the expected reply shows en
    // reaching the server and gpt-4o-transcribe as the model, neither of which the test sets.
    String text = provider.convertSpeechToText(SpeechToTextRequest.builder()
        .input(new byte[1234]).mimeType("audio/wav").language("en-US").build());
    assertEquals("Transcribed 1234 bytes of audio/wav in en with gpt-4o-transcribe", text);
  }

  @Test
  void openAiWrongKeyIsReportedAsInvalidKey() {
    ExternalAICompletionDetailsProvider provider = provider("open-ai-connector", "ai_key_param", "wrong-key");
    // Any exception type passes as long as its message carries the invalid-key text;
    // String.valueOf turns a null message into "null" rather than failing.
    Exception e = assertThrows(Exception.class, () -> StandInHost.streamedText(provider, "Hello"));
    assertTrue(String.valueOf(e.getMessage()).contains("Incorrect API key provided"), String.valueOf(e.getMessage()));
  }

  @Test
  void azureSendsToTheDeploymentWithTheApiKey() throws Exception {
    List<String> chunks = StandInHost.streamedText(provider("ms-azure-open-ai-connector", "deployment_param", "my-deployment"), "Hi Azure");
    assertEquals("Reply to: Hi Azure", String.join("", chunks));
  }

  @Test
  void geminiStreamsTheReply() throws Exception {
    List<String> chunks = StandInHost.streamedText(provider("google-gemini-ai-connector", "model_param", "gemini-test"), "Hi Gemini");
    assertTrue(chunks.size() > 2, chunks.toString());
    assertEquals("Reply to: Hi Gemini", String.join("", chunks));
  }

  @Test
  void toolCallRoundTrip() throws Exception {
    // The user has turned the memory store on.
    FunctionsAndRAGHelperProvider.setProjectRAGHelper(
        StandInHost.implement(FunctionsAndRAGHelper.class, (method, args) -> "isPersistentMemoryStoreEnabled".equals(method)));
    ExternalAICompletionDetailsProvider provider = provider("open-ai-connector");
    // Offers store_in_memory alone, and serves both as the source of the function signatures sent
    // with the request and as the executor run when the reply asks for a tool.
    ToolsExecutorBase executor = new ToolsExecutorBase() {
      @Override
      protected Map<String, FunctionExecutor> loadToolsExecutors() {
        Map<String, FunctionExecutor> executors = new HashMap<>();
        executors.put("store_in_memory", new StoreInMemoryFunctionExecutor());
        return executors;
      }
    };
    provider.setFunctionSignaturesRepository(executor);
    provider.setToolsExecutionHandler(new ToolsExecutionHandler() {
      @Override
      public ToolsExecutorBase getToolsExecutor() {
        return executor;
      }
    });
    // The action offers store_in_memory and the message asks for it, so the reply's text must
    // start by quoting what the tool returned, which includes the stored rule.
    String answer = String.join("", StandInHost.streamedText(provider, "Please store_in_memory Use British spelling", "store_in_memory"));
    assertTrue(answer.startsWith("The tool returned: Stored new rule in memory"), answer);
    assertTrue(answer.contains("- Use British spelling"), answer);
    assertTrue(StandInHost.OPTIONS.get("oxygen.positron.plugin.memory").contains("- Use British spelling"));
  }
}
