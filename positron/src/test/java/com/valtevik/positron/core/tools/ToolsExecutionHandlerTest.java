/*
 * Checks the tool-call loop: a streamed answer that calls a tool makes the handler run the tool
 * and ask again. The handler adds the assistant's call and the tool's reply to the shared message
 * list and passes the list to the request callback. This repeats until an answer calls no tool.
 * The executor knows one tool, so the second round also checks that an unknown tool gets a reply.
 */
package com.valtevik.positron.core.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevik.positron.api.connector.dto.AssistantMessage;
import com.valtevik.positron.api.connector.dto.CompletionChunk;
import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.MessageTextContent;
import com.valtevik.positron.api.connector.dto.RoleType;
import com.valtevik.positron.api.connector.dto.ToolCallResponseMessage;
import com.valtevik.positron.core.api.CompletionResponseUtil;
import com.valtevik.positron.utilities.AIRequestUtil;

import io.reactivex.rxjava3.core.Flowable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * A streamed answer that calls a tool runs the tool and asks again with its result, until an
 * answer calls no tool.
 */
class ToolsExecutionHandlerTest {

  /**
   * Tools executor holding one of the core's tools.
   */
  static class OneToolExecutor extends ToolsExecutorBase {
    /**
     * Only the current-editor-file-location executor is registered, under the name from its
     * signature, so any other tool name is unknown to the handler.
     */
    @Override
    protected Map<String, FunctionExecutor> loadToolsExecutors() {
      Map<String, FunctionExecutor> executors = new HashMap<>();
      FunctionExecutor location = new GetCurrentEditorFileLocationFunctionExecutor();
      executors.put(location.getFunctionSignature().getName(), location);
      return executors;
    }
  }

  private static CompletionChunk chunk(String json) throws Exception {
    return AIRequestUtil.defaultObjectMapper().readValue(json, CompletionChunk.class);
  }

  /**
   * The two fragments share tool-call index 0, so the handler must join the id and name of the
   * first with the "{}" arguments of the second; finish_reason "tool_calls" closes the call.
   */
  private static Flowable<CompletionChunk> toolCall(String id, String name) throws Exception {
    // The call comes in two fragments, the second one carrying the arguments.
    return Flowable.just(
        chunk("{\"model\":\"m\",\"choices\":[{\"index\":0,\"delta\":{\"tool_calls\":[{\"index\":0,\"id\":\"" + id
            + "\",\"type\":\"function\",\"function\":{\"name\":\"" + name + "\",\"arguments\":\"\"}}]}}]}"),
        chunk("{\"model\":\"m\",\"choices\":[{\"index\":0,\"delta\":{\"tool_calls\":[{\"index\":0,"
            + "\"function\":{\"arguments\":\"{}\"}}]},\"finish_reason\":\"tool_calls\"}]}"));
  }

  @Test
  void toolCallsRunUntilAnAnswerHasNone() throws Exception {
    ToolsExecutorBase executor = new OneToolExecutor();
    // The handler is anonymous and only supplies the executor; the loop itself is inherited.
    ToolsExecutionHandler handler = new ToolsExecutionHandler() {
      @Override
      public ToolsExecutorBase getToolsExecutor() {
        return executor;
      }
    };
    List<Message> messages = new ArrayList<>();
    messages.add(new Message(RoleType.USER, new MessageTextContent("Where is my file?")));
    List<Integer> requestSizes = new ArrayList<>();
    Flowable<CompletionChunk> second = toolCall("call_2", "missing_tool");
    Flowable<CompletionChunk> last = Flowable.just(chunk(
        "{\"model\":\"m\",\"choices\":[{\"index\":0,\"delta\":{\"content\":\"No file is open.\"},\"finish_reason\":\"stop\"}]}"));

    // The callback records the size of each follow-up request and answers the second tool call
    // first, then the final text answer.
    List<? extends CompletionChunk> chunks = handler.handleToolCalls(messages, toolCall("call_1", "get_current_editor_file_location"),
        updated -> {
          requestSizes.add(updated.size());
          return requestSizes.size() == 1 ? second : last;
        }).toList().blockingGet();

    // The sizes are 3 and then 5: the user message plus one assistant call and one tool reply
    // makes 3, and a second round adds two more.
    assertEquals(List.of(3, 5), requestSizes);
    // The chunks that come out end with those of the last request, whose text is the final answer.
    assertEquals("No file is open.", CompletionResponseUtil.getCompletion(chunks.get(chunks.size() - 1)));
    assertTrue(messages.get(1) instanceof AssistantMessage);
    ToolCallResponseMessage result = (ToolCallResponseMessage) messages.get(2);
    assertEquals("call_1", result.getToolCallId());
    // No editor is open in this test, so the location tool answers with its no-document text.
    assertEquals("No document is opened in the application main editor area.",
        ((MessageTextContent) result.getContent().get(0)).getText());
    // An unknown tool still gets an answer, an empty one.
    assertEquals("call_2", ((ToolCallResponseMessage) messages.get(4)).getToolCallId());
    // Each round adds an assistant message and then a tool message after the user's question.
    assertEquals(List.of(RoleType.USER, RoleType.ASSISTANT, RoleType.TOOL, RoleType.ASSISTANT, RoleType.TOOL),
        messages.stream().map(Message::getRole).collect(Collectors.toList()));
  }
}
