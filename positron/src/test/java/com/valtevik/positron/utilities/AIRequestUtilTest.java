package com.valtevik.positron.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.api.connector.dto.CompletionRequest;
import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.MessageTextContent;
import com.valtevik.positron.api.connector.dto.ResponseFormatDTO;
import com.valtevik.positron.api.connector.dto.RoleType;
import com.valtevik.positron.api.connector.dto.Tool;
import com.valtevik.positron.utilities.functions.FunctionSignaturesRepository;
import com.valtevik.positron.utilities.functions.ValidateContentHelper;
import com.valtevik.positron.utilities.functions.ValidateContentHelperProvider;
import com.valtevik.positron.utilities.functions.ValidationReportConfig;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.response.ResponseFormat;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AIRequestUtilTest {

  private static final ObjectMapper MAPPER = AIRequestUtil.defaultObjectMapper();

  @AfterEach
  void unregisterHelper() {
    ValidateContentHelperProvider.setInvokeActionHelper(null);
  }

  private static AIActionDetails action(String parametersJson) throws Exception {
    return MAPPER.readValue("{\"id\":\"action.fix\",\"prompt\":\"${contextPrompt} Fix the text.\",\"parameters\":"
        + parametersJson + "}", AIActionDetails.class);
  }

  private static List<Message> userMessages(String text) {
    return new ArrayList<>(List.of(new Message(RoleType.USER, new MessageTextContent(text))));
  }

  @Test
  void payloadHoldsModelMessagesToolsAndResponseFormat() throws Exception {
    ValidateContentHelperProvider.setInvokeActionHelper(new ValidateContentHelper() {
      @Override
      public String validate(URL url, String content, ValidationReportConfig reportConfig) {
        return "";
      }

      @Override
      public String validate(URL url, String content, int startLine, int endLine, ValidationReportConfig reportConfig) {
        return "";
      }
    });
    AIActionDetails details = action("{\"engine\":{\"name\":\"gpt-4o\"},\"max_tokens\":300,"
        + "\"function_refs\":[{\"ref\":\"validate_document_content\",\"description\":\"Check the result.\"},{\"ref\":\"no_such_function\"}],"
        + "\"response_format_schema\":{\"name\":\"fix\",\"schema\":{\"type\":\"object\"}}}");
    List<Message> messages = userMessages("<p>teh cat</p>");

    AIRequestUtil.aggregateContextIfNeeded(messages, details, Map.of("contextPrompt", "You edit XML."));
    CompletionRequest request = AIRequestUtil.getCompletionRequestPayload(messages, details,
        new FunctionSignaturesRepository(), null, "user-1", true, 1000);
    JsonNode json = MAPPER.valueToTree(request);

    assertEquals("gpt-4o", json.get("model").asText());
    assertEquals(300, json.get("max_tokens").asInt());
    assertTrue(json.get("stream").asBoolean());
    assertEquals("user-1", json.get("user").asText());
    assertEquals("system", json.at("/messages/0/role").asText());
    assertEquals("You edit XML. Fix the text.", json.at("/messages/0/content").asText());
    assertEquals("<p>teh cat</p>", json.at("/messages/1/content").asText());
    assertEquals(1, json.get("tools").size());
    assertEquals("function", json.at("/tools/0/type").asText());
    assertEquals("validate_document_content", json.at("/tools/0/function/name").asText());
    assertEquals("Check the result.", json.at("/tools/0/function/description").asText());
    assertTrue(json.at("/tools/0/function/parameters/properties").has("url"));
    assertEquals("json_schema", json.at("/response_format/type").asText());
    assertEquals("fix", json.at("/response_format/json_schema/name").asText());
    assertEquals("object", json.at("/response_format/json_schema/schema/type").asText());
  }

  @Test
  void disabledFunctionsAreNotOffered() throws Exception {
    // No validation helper is registered, so the validation function is disabled.
    AIActionDetails details = action("{\"function_refs\":[{\"ref\":\"validate_document_content\"}]}");
    assertNull(AIRequestUtil.expandFunctionReferences(details.getParameters().getFunctionRefs(),
        new FunctionSignaturesRepository(), details.getId()));
    JsonNode json = MAPPER.valueToTree(AIRequestUtil.getCompletionRequestPayload(userMessages("x"), details,
        new FunctionSignaturesRepository(), null, null, false, 1000));
    assertFalse(json.has("tools"));
    assertFalse(json.has("stream"));
    assertEquals(1000, json.get("max_tokens").asInt());
  }

  public static class Verdict {
    @JsonProperty(required = true)
    public String verdict;
    public int score;
  }

  @Test
  void responseFormatComesInlineOrFromTheRepository() throws Exception {
    ResponseFormat verdictFormat = new ResponseFormat() {
      public String getName() { return "verdict"; }
      public String getDescription() { return "The verdict."; }
      public Class<?> getResponseFormatStructure() { return Verdict.class; }
    };

    JsonNode fromRepo = MAPPER.valueToTree(AIRequestUtil.expandResponseFormat(
        action("{\"response_format_ref\":\"verdict\"}").getParameters(),
        name -> "verdict".equals(name) ? verdictFormat : null));
    assertEquals("verdict", fromRepo.at("/json_schema/name").asText());
    assertEquals("The verdict.", fromRepo.at("/json_schema/description").asText());
    assertTrue(fromRepo.at("/json_schema/schema/properties").has("score"));
    assertEquals("verdict", fromRepo.at("/json_schema/schema/required/0").asText());
    assertFalse(fromRepo.at("/json_schema/schema/additionalProperties").asBoolean(true));

    ResponseFormatDTO inline = AIRequestUtil.expandResponseFormat(action(
        "{\"response_format_ref\":\"verdict\",\"response_format_schema\":{\"name\":\"own\"}}").getParameters(),
        name -> verdictFormat);
    assertEquals("own", inline.getJsonSchema().getName());

    assertNull(AIRequestUtil.expandResponseFormat(action("{\"response_format_ref\":\"other\"}").getParameters(),
        name -> null));
  }

  @Test
  void systemPromptAndExamplesAreAddedOnlyWithoutASystemMessage() throws Exception {
    AIActionDetails details = MAPPER.readValue("{\"prompt\":\"Translate.\",\"parameters\":{},"
        + "\"examples\":[{\"prompt\":\"a \",\"completion\":\"A\"},{\"prompt\":\"b\",\"completion\":\"B\"}]}",
        AIActionDetails.class);
    List<Message> messages = userMessages("c");
    AIRequestUtil.aggregateContextIfNeeded(messages, details, Map.of("contextPrompt", ""));
    List<String> texts = new ArrayList<>();
    messages.forEach(m -> texts.add(m.getRole() + ":" + ((MessageTextContent) m.getContent().get(0)).getText()));
    assertEquals(List.of("SYSTEM: Translate.", "USER:b", "ASSISTANT:B", "USER:a", "ASSISTANT:A", "USER:c"), texts);

    AIRequestUtil.aggregateContextIfNeeded(messages, details, Map.of());
    assertEquals(6, messages.size());

    AIActionDetails oldVariable = MAPPER.readValue("{\"prompt\":\"${contextInfo} Translate.\",\"parameters\":{}}",
        AIActionDetails.class);
    List<Message> oldVariableMessages = userMessages("c");
    AIRequestUtil.aggregateContextIfNeeded(oldVariableMessages, oldVariable, Map.of("contextPrompt", "Be brief."));
    assertEquals("Be brief. Translate.", ((MessageTextContent) oldVariableMessages.get(0).getContent().get(0)).getText());
  }

  @Test
  void reasoningModelsGetTheirOwnRequestForm() {
    List<Tool> tools = List.of(new Tool(null));
    CompletionRequest o3 = AIRequestUtil.processRequestTakingAccountOfReasoningModels(request(tools), "o3");
    assertEquals(RoleType.DEVELOPER, o3.getMessages().get(0).getRole());
    assertNull(o3.getTemperature());
    assertNull(o3.getMaxTokens());
    assertEquals(2000, o3.getMaxCompletionTokens());
    assertEquals(tools, o3.getTools());

    CompletionRequest o1Mini = AIRequestUtil.processRequestTakingAccountOfReasoningModels(request(tools), "o1-mini");
    assertEquals(RoleType.USER, o1Mini.getMessages().get(0).getRole());
    assertNull(o1Mini.getTools());

    CompletionRequest gpt = AIRequestUtil.processRequestTakingAccountOfReasoningModels(request(tools), "gpt-4o");
    assertEquals(RoleType.SYSTEM, gpt.getMessages().get(0).getRole());
    assertEquals(500, gpt.getMaxTokens());
    assertNull(gpt.getMaxCompletionTokens());
    assertNull(gpt.getReasoningEffort());
  }

  private static CompletionRequest request(List<Tool> tools) {
    return CompletionRequest.builder()
        .messages(new ArrayList<>(List.of(new Message(RoleType.SYSTEM, new MessageTextContent("Be brief.")))))
        .temperature(0.3f).maxTokens(500).maxCompletionTokens(2000).reasoningEffort("low").tools(tools).build();
  }
}
