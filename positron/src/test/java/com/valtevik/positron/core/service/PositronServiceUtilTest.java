/*
 * Checks how the end of a streamed answer decides what the chat keeps and which error it shows.
 * stream() builds two chunks, passes them through handleFinalFlags and collects their text and
 * errors as the actions do. It then hands both to handleStreamResult. A fake chat interactor
 * records what the chat clears, shows, stores and reports, so the assertions can check that order.
 */
package com.valtevik.positron.core.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevik.positron.api.connector.dto.CompletionChunk;
import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.MessageTextContent;
import com.valtevik.positron.core.AICompletionDetailsProvider;
import com.valtevik.positron.core.AICompletionStreamResponse;
import com.valtevik.positron.core.HostFakes;
import com.valtevik.positron.core.aiignore.OperationCancelledByAiIgnoreException;
import com.valtevik.positron.core.api.CompletionResponseUtil;
import com.valtevik.positron.core.chat.ChatInteractor;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.utilities.AIRequestUtil;
import com.valtevik.positron.utilities.json.AIActionDetails;

import io.reactivex.rxjava3.core.Flowable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * How a streamed answer ends decides what the chat keeps and which error it shows.
 */
class PositronServiceUtilTest {

  /**
   * Chat calls recorded as short strings, cleared at the start of each stream() call.
   */
  private final List<String> chat = new ArrayList<>();

  private final ChatInteractor chatInteractor = HostFakes.fake(ChatInteractor.class, (name, args) -> {
    switch (name) {
      case "clearCurrentResponse":
        chat.add("cleared");
        break;
      case "showAIAssistantChunkMessage":
        chat.add("shown " + args[0]);
        break;
      case "storeAIAssistantMessage":
        // The stored text is the first content of the message in argument 2, and " (incomplete)"
        // is added when the boolean in argument 3 is true.
        chat.add("stored " + ((MessageTextContent) ((Message) args[2]).getContent().get(0)).getText()
            + ((boolean) args[3] ? " (incomplete)" : ""));
        break;
      case "showMessageForNotSuccessfulAction":
        chat.add("error " + args[0]);
        break;
      default:
        break;
    }
    return null;
  });

  /**
   * handleStreamResult needs a provider: this one returns no stream and gives messages back
   * without expanding any variables.
   */
  private final AICompletionDetailsProvider provider = new AICompletionDetailsProvider() {
    @Override
    public AICompletionStreamResponse executeActionIncremental(AIActionDetails aiAction, List<Message> chatHistory,
        Map<String, String> parameters) {
      return null;
    }

    @Override
    public List<Message> expandEditorVariables(List<Message> messages, String actionId) {
      return messages;
    }
  };

  @BeforeEach
  void untranslatedHost() {
    HostFakes.installWorkspace(new HashMap<>(), (name, args) -> null);
    Translator.setInstance(new Translator());
  }

  /**
   * A null finish reason is written as the JSON null; the text is pasted into the JSON as it is,
   * so it must not hold quotes or backslashes.
   */
  private static CompletionChunk chunk(String text, String finishReason) throws Exception {
    return AIRequestUtil.defaultObjectMapper().readValue("{\"model\":\"m\",\"choices\":[{\"index\":0,\"delta\":{\"content\":\""
        + text + "\"},\"finish_reason\":" + (finishReason == null ? "null" : "\"" + finishReason + "\"") + "}]}",
        CompletionChunk.class);
  }

  /**
   * Streams an answer whose last chunk ends for the given reason, collecting text and errors as
   * the actions do, and returns the completion that is kept.
   */
  private String stream(String finishReason) throws Exception {
    chat.clear();
    StringBuilder text = new StringBuilder();
    List<Throwable> errors = new ArrayList<>();
    // Errors from the flowable go to the errors list through the second callback, so
    // blockingSubscribe does not throw them.
    PositronServiceUtil.handleFinalFlags(Flowable.just(chunk("Once upon", null), chunk(" a time", finishReason)))
        .blockingSubscribe(c -> text.append(CompletionResponseUtil.getCompletion(c)), errors::add);
    return PositronServiceUtil.handleStreamResult(text.toString(), "m", errors, provider, null, chatInteractor, null);
  }

  @Test
  void finishReasonsDecideWhatIsKept() throws Exception {
    // A "stop" ending keeps the whole text and stores it once, marked complete.
    assertEquals("Once upon a time", stream("stop"));
    assertEquals(List.of("stored Once upon a time"), chat);

    // Both moderation reasons clear the current response, show the inappropriate-content error and
    // keep nothing.
    for (String moderated : List.of("content_filter", "moderationFlagged")) {
      assertEquals("", stream(moderated));
      assertEquals(List.of("cleared", "error Resulted_content_inappropriate"), chat);
    }

    // A "length" ending stores only "Once upon" marked incomplete, so the text of the chunk that
    // carries that reason is not added, and the call returns "".
    assertEquals("", stream("length"));
    assertEquals(List.of("stored Once upon (incomplete)", "error Incomplete_response"), chat);
  }

  @Test
  void aiIgnoreRefusalIsToldInTheChat() {
    // With no text and only the AI-ignore exception, the refusal key itself becomes the kept
    // answer: it is shown first and then stored.
    String kept = PositronServiceUtil.handleStreamResult("", null, List.of(new OperationCancelledByAiIgnoreException()),
        provider, null, chatInteractor, null);
    assertEquals("Cannot_execute_action_Document_AI_ignored", kept);
    assertEquals("shown " + kept, chat.get(0));
    assertTrue(chat.get(1).startsWith("stored " + kept));
  }
}
