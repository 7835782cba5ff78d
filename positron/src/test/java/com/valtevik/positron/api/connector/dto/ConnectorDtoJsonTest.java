package com.valtevik.positron.api.connector.dto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.utilities.AIRequestUtil;

import java.util.List;

import org.junit.jupiter.api.Test;

class ConnectorDtoJsonTest {

  private static final ObjectMapper MAPPER = AIRequestUtil.defaultObjectMapper();

  @Test
  void requestRoundTripsInTheOpenAIShape() throws Exception {
    CompletionToolCall call = new CompletionToolCall();
    call.setId("call-1");
    call.setType("function");
    CompletionFunctionCall function = new CompletionFunctionCall();
    function.setName("get_weather");
    function.setArguments("{\"city\":\"Oslo\"}");
    call.setFunction(function);
    CompletionRequest request = CompletionRequest.builder().model("gpt-4o").messages(List.of(
        new Message(RoleType.USER, List.of(new MessageTextContent("What is this?"),
            new MessageImageUrlWithResolutionContent(new ImageUrl("data:image/png;base64,AAAA"), new Pair<>(640, 480)))),
        new AssistantMessage(List.of(call), ""),
        new ToolCallResponseMessage("call-1", "Sunny"))).build();

    String text = MAPPER.writeValueAsString(request);
    JsonNode json = MAPPER.readTree(text);
    assertEquals("text", json.at("/messages/0/content/0/type").asText());
    assertEquals("What is this?", json.at("/messages/0/content/0/text").asText());
    assertEquals("image_url", json.at("/messages/0/content/1/type").asText());
    assertEquals("data:image/png;base64,AAAA", json.at("/messages/0/content/1/image_url/url").asText());
    assertEquals(640, json.at("/messages/0/content/1/image_resolution/first").asInt());
    assertEquals("assistant", json.at("/messages/1/role").asText());
    assertEquals("call-1", json.at("/messages/1/tool_calls/0/id").asText());
    assertEquals("get_weather", json.at("/messages/1/tool_calls/0/function/name").asText());
    assertEquals("{\"city\":\"Oslo\"}", json.at("/messages/1/tool_calls/0/function/arguments").asText());
    assertEquals("tool", json.at("/messages/2/role").asText());
    assertEquals("call-1", json.at("/messages/2/tool_call_id").asText());
    assertEquals("Sunny", json.at("/messages/2/content").asText());

    CompletionRequest read = MAPPER.readValue(text, CompletionRequest.class);
    MessageImageUrlWithResolutionContent image = assertInstanceOf(MessageImageUrlWithResolutionContent.class,
        read.getMessages().get(0).getContent().get(1));
    assertEquals(480, image.getImageResolution().getSecond());
    AssistantMessage assistant = assertInstanceOf(AssistantMessage.class, read.getMessages().get(1));
    assertEquals("get_weather", assistant.getToolCalls().get(0).getFunction().getName());
    ToolCallResponseMessage toolAnswer = assertInstanceOf(ToolCallResponseMessage.class, read.getMessages().get(2));
    assertEquals("Sunny", ((MessageTextContent) toolAnswer.getContent().get(0)).getText());
    assertEquals(MAPPER.readTree(text), MAPPER.valueToTree(read));
  }

  @Test
  void streamedChunkIsReadFromItsDelta() throws Exception {
    CompletionChunk chunk = MAPPER.readValue("{\"id\":\"x\",\"model\":\"gpt-4o\",\"choices\":[{\"index\":0,"
        + "\"delta\":{\"content\":\"Hi\",\"tool_calls\":[{\"index\":1,\"function\":{\"arguments\":\"{\\\"a\\\"\"}}]},"
        + "\"finish_reason\":null}]}", CompletionChunk.class);
    assertEquals("gpt-4o", chunk.getModel());
    CompletionChoice choice = chunk.getChoices().get(0);
    assertEquals("Hi", choice.getCompletionText());
    assertEquals(1, choice.getMessage().getToolCalls().get(0).getIndex());
    assertEquals("{\"a\"", choice.getMessage().getToolCalls().get(0).getFunction().getArguments());
    assertNull(choice.getFinishReason());
    chunk.setFinishReason("stop");
    assertEquals("stop", choice.getFinishReason());
  }
}
