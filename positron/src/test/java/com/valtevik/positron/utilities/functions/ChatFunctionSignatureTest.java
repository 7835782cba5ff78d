package com.valtevik.positron.utilities.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.valtevik.positron.api.connector.dto.ChatFunctionDTO;
import com.valtevik.positron.utilities.AIRequestUtil;
import com.valtevik.positron.utilities.functions.parameters.SaveDocumentProperties;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ChatFunctionSignatureTest {

  private static JsonNode json(ChatFunctionDTO dto) {
    return AIRequestUtil.defaultObjectMapper().valueToTree(dto);
  }

  @Test
  void schemaListsTheParameterFields() {
    JsonNode json = json(new SaveDocumentFunctionSignature().toDto());
    assertEquals("save_document", json.get("name").asText());
    assertTrue(json.get("description").asText().startsWith("Saves a document"));
    List<String> properties = new ArrayList<>();
    json.at("/parameters/properties").fieldNames().forEachRemaining(properties::add);
    assertEquals(List.of("content", "url", "validate"), properties.stream().sorted().toList());
    assertEquals("string", json.at("/parameters/properties/url/type").asText());
    assertEquals("The URL where the document is saved.", json.at("/parameters/properties/url/description").asText());
    List<String> required = new ArrayList<>();
    json.at("/parameters/required").forEach(r -> required.add(r.asText()));
    assertEquals(List.of("content", "url"), required.stream().sorted().toList());
  }

  @Test
  void functionsWithoutParametersGetAnEmptyObjectSchema() {
    JsonNode json = json(new GetCurrentDocumentPlainTextFunctionSignature().toDto());
    assertEquals("object", json.at("/parameters/type").asText());
    assertEquals(0, json.at("/parameters/properties").size());
  }

  @Test
  void argumentsAreReadIntoTheParameterClass() throws Exception {
    SaveDocumentFunctionSignature signature = new SaveDocumentFunctionSignature();
    SaveDocumentProperties properties = (SaveDocumentProperties) signature.deserializeArguments(
        "{\"url\":\"file:/a.xml\",\"content\":\"<a/>\",\"extra\":1}");
    assertEquals("file:/a.xml", properties.url);
    assertEquals("<a/>", properties.content);
    assertNull(properties.validate);
    assertNull(signature.deserializeArguments(null));
    assertThrows(JsonProcessingException.class, () -> signature.deserializeArguments("{\"url\":"));
  }

  @Test
  void externalFunctionsSendTheirOwnSchema() {
    JsonNode json = json(new ExternalChatFunctionSignature("lookup", "Looks up.", "Lookup",
        "{\"type\":\"object\",\"properties\":{\"term\":{\"type\":\"string\"}}}", null).toDto());
    assertEquals("string", json.at("/parameters/properties/term/type").asText());
    assertTrue(json(new ExternalChatFunctionSignature("lookup", "Looks up.", "Lookup", "{bad", null).toDto())
        .path("parameters").isMissingNode());
  }
}
