package com.valtevik.positron.connector.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valtevik.positron.api.connector.dto.CompletionChunk;
import com.valtevik.positron.api.connector.dto.CompletionRequest;
import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.MessageTextContent;
import com.valtevik.positron.api.connector.dto.RoleType;
import com.valtevik.positron.connector.openai.OpenAIService;
import com.valtevik.positron.core.InvalidUserConfigurationException;
import com.valtevik.positron.core.OxyHttpClientExtraConfigProvider;
import com.valtevik.positron.core.api.CompletionResponseUtil;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Streamed completions through the OpenAI service: the server-sent events of the body become the
 * chunks, in order.
 */
class ResponseBodyCallbackTest {

  private HttpServer server;
  private String body;
  private int status;

  @BeforeEach
  void startServer() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/v1/chat/completions", exchange -> {
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", status == 200 ? "text/event-stream" : "application/json");
      exchange.sendResponseHeaders(status, bytes.length);
      try (OutputStream os = exchange.getResponseBody()) {
        os.write(bytes);
      }
    });
    server.start();
    status = 200;
  }

  @AfterEach
  void stopServer() {
    server.stop(0);
  }

  private static String chunk(String text, String finishReason) {
    return "data: {\"model\":\"m1\",\"choices\":[{\"index\":0,\"delta\":{\"content\":\"" + text + "\"}"
        + (finishReason != null ? ",\"finish_reason\":\"" + finishReason + "\"" : "") + "}]}\n\n";
  }

  private List<CompletionChunk> stream() {
    OpenAIService service = new OpenAIService(new OxyHttpClientExtraConfigProvider(null),
        "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/", "key", null, null, false, false);
    List<Message> messages = new ArrayList<>();
    messages.add(new Message(RoleType.USER, new MessageTextContent("Hello")));
    CompletionRequest request = new CompletionRequest();
    request.setMessages(messages);
    request.setStream(true);
    return ReactiveUtil.translateFlowToFlowable(service.getCompletionFlux(request)).toList().blockingGet();
  }

  @Test
  void sseChunksComeInOrderUntilDone() {
    body = "event: message\n" + chunk("Hel", null) + chunk("lo", "stop") + "data: [DONE]\n\n" + chunk("after", null);
    List<CompletionChunk> chunks = stream();
    assertEquals(List.of("Hel", "lo"),
        chunks.stream().map(CompletionResponseUtil::getCompletion).collect(Collectors.toList()));
    assertEquals("stop", CompletionResponseUtil.getFinishReason(chunks.get(1)));
  }

  @Test
  void keepAliveCommentsAndBlankLinesAreSkipped() {
    body = chunk("Hel", null) + ": keep-alive\n\n" + chunk("lo", "stop") + "data: [DONE]\n\n";
    assertEquals(List.of("Hel", "lo"),
        stream().stream().map(CompletionResponseUtil::getCompletion).collect(Collectors.toList()));
  }

  @Test
  void lineThatIsNotSseIsAnError() {
    body = chunk("a", null) + "not an event\n";
    RuntimeException e = assertThrows(RuntimeException.class, this::stream);
    assertTrue(e.getCause() instanceof InvalidUserConfigurationException, e.toString());
    assertTrue(e.getMessage().contains("Invalid sse format"), e.getMessage());
  }

  @Test
  void plainJsonBodyIsOneChunk() {
    body = "{\"model\":\"m1\",\"choices\":[{\"index\":0,\"message\":{\"content\":\"whole\"}}]}";
    assertEquals("whole", CompletionResponseUtil.getCompletion(stream().get(0)));
  }

  @Test
  void errorStatusGivesTheServiceMessageAndCode() {
    status = 401;
    body = "{\"error\":{\"message\":\"bad key\",\"code\":\"invalid_api_key\"}}";
    RuntimeException e = assertThrows(RuntimeException.class, this::stream);
    assertTrue(e.getMessage().contains("Incorrect API key provided"), e.getMessage());
  }
}
