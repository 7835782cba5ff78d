/*
 * Checks how the response parser sends a streamed answer to the chat. A fake chat interactor
 * records each call as a line of text in one shared list, and each test compares that list with
 * the expected calls. Structured parsing runs on the parser's consumer thread, so the tests join
 * that thread before checking the result. Plain answers are checked straight after each chunk is
 * added.
 */
package com.valtevik.positron.core.responses.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.valtevik.positron.core.HostFakes;
import com.valtevik.positron.core.chat.ChatInteractor;
import com.valtevik.positron.core.responses.ResponseFormatsRepository;
import com.valtevik.positron.utilities.AIRequestUtil;
import com.valtevik.positron.utilities.json.Parameters;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Answers in the codeblock-with-details format are shown in the chat field by field, as they
 * stream in.
 */
class ResponseParserTest {

  /**
   * Chat calls in the order they happened, such as "code codeblock: <p>Hi</p>"; each test reads it
   * and may clear it.
   */
  private final List<String> shown = new ArrayList<>();

  /**
   * Only the three chunk-showing methods are recorded, with the field name and the text; every
   * other call on the fake is ignored and returns null.
   */
  private final ChatInteractor chat = HostFakes.fake(ChatInteractor.class, (name, args) -> {
    if ("showAIAssistantCodeChunk".equals(name)) {
      shown.add("code " + args[0] + ": " + args[1]);
    } else if ("showAIAssistantTextChunk".equals(name)) {
      shown.add("text " + args[0] + ": " + args[1]);
    } else if ("showAIAssistantChunkMessage".equals(name)) {
      shown.add("plain: " + args[0]);
    }
    return null;
  });

  /**
   * The join gives up after ten seconds without failing, so a parser that hangs shows up as a
   * wrong list in the assertion rather than as a test that never ends.
   */
  private static void waitForParsing(ResponseParser parser) throws InterruptedException {
    parser.getResponseConsumerThread().join(10000);
  }

  @Test
  void codeblockWithDetailsAnswerIsShownFieldByField() throws Exception {
    // The action names the format; the request asks for its schema.
    Parameters parameters = AIRequestUtil.defaultObjectMapper().readValue(
        "{\"response_format_ref\":\"codeblock_response_with_details\"}", Parameters.class);
    // The expanded format is turned into a JSON tree so the schema's name and required fields can
    // be read by JSON pointer.
    JsonNode format = AIRequestUtil.defaultObjectMapper().valueToTree(
        AIRequestUtil.expandResponseFormat(parameters, new ResponseFormatsRepository()));
    assertEquals("codeblock_response_with_details", format.at("/json_schema/name").asText());
    assertEquals("[\"codeblock\",\"details\"]", format.at("/json_schema/schema/required").toString());

    ResponseParser parser = new ResponseParser(true, chat);
    // The chunk edges fall inside the key names "codeblock" and "details", so the parser has to
    // join chunks before it can see a field.
    for (String chunk : List.of("{\"codeb", "lock\":\"<p>Hi</p>\",\"det", "ails\":\"Wrapped the text.\"}")) {
      parser.addNewChunk(chunk);
    }
    waitForParsing(parser);
    // completionEnd is called only after the consumer thread has finished, so every field has
    // already been shown when the list is read.
    parser.completionEnd();

    assertEquals(List.of("code codeblock: <p>Hi</p>", "text details: Wrapped the text."), shown);
  }

  @Test
  void plainAnswersAreShownAsTheyCome() throws Exception {
    ResponseParser parser = new ResponseParser(false, chat);
    parser.addNewChunk("Hello");
    parser.addNewChunk(" world");
    // With structured parsing off, each chunk reaches the chat as soon as it is added, and in the
    // order it came.
    assertEquals(List.of("plain: Hello", "plain:  world"), shown);

    // A structured answer that turns out not to be JSON: once the parser gives up, the answer is
    // shown as plain text from its start.
    shown.clear();
    ResponseParser structured = new ResponseParser(true, chat);
    structured.addNewChunk("Sorry, ");
    // The wait lets the consumer thread give up on "Sorry, " before the next chunks arrive; the
    // later chunks are then shown as plain text straight away.
    waitForParsing(structured);
    structured.addNewChunk("I cannot.");
    structured.addNewChunk(" Try again.");
    assertEquals(List.of("plain: Sorry, ", "plain: I cannot.", "plain:  Try again."), shown);
  }
}
