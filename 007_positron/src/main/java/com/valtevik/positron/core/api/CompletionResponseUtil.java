package com.valtevik.positron.core.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.valtevik.positron.api.connector.dto.CompletionChoice;
import com.valtevik.positron.api.connector.dto.CompletionMessage;
import com.valtevik.positron.api.connector.dto.CompletionResponse;
import com.valtevik.positron.api.connector.dto.CompletionToolCall;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility for finding the completion response
 */
public class CompletionResponseUtil {
  /**
   * Index of the choice to use
   */
  private static final int CHOICE_INDEX = 0;

  /**
   * Hide utility class constructor
   */
  private CompletionResponseUtil() {
    // Nothing
  }
  
  /**
   * 
   * @param completionResponse A completion response.
   * 
   * @return The computed tool calls. Not null.
   */
  public static List<CompletionToolCall> getToolCalls(CompletionResponse completionResponse) {
    // A new list on every call, so callers get an empty list rather than null and may change it
    // freely.
    List<CompletionToolCall> toolCalls = new ArrayList<>();

    if (completionResponse != null && completionResponse.getChoices() != null) {
      for (CompletionChoice chatCompletionChoice : completionResponse.getChoices()) {
        // Unlike the other lookups there is no break, so tool calls from every choice with index 0
        // are concatenated in choice order.
        if (CHOICE_INDEX == chatCompletionChoice.getIndex()) {
          final CompletionMessage message = chatCompletionChoice.getMessage();
          if (message != null && message.getToolCalls() != null) {
            toolCalls.addAll(message.getToolCalls());
          }
        }
      }
    }

    return toolCalls;
  }

  /**
   * @param chatCompletion A chat completion.
   * 
   * @return The computed completion.
   */
  public static String getCompletion(CompletionResponse chatCompletion) {
    // Stays empty when there is no response, no choices, or no choice with index 0.
    String completion = "";

    if (chatCompletion != null && chatCompletion.getChoices() != null) {
      for (CompletionChoice chatCompletionChoice : chatCompletion.getChoices()) {
        if (CHOICE_INDEX == chatCompletionChoice.getIndex()) {
          // Return message content
          final CompletionMessage message = chatCompletionChoice.getMessage();
          if (message != null) {
            completion = message.getContent();
          }
          // Only the first choice with index 0 is used, even when its message is null; later
          // choices with the same index are ignored.
          break;
        }
      }
    }

    return completion;
  }

  /**
   * @param chatCompletionResponse The response.
   * 
   * @return <code>true</code> if the completion is flagged by moderation.
   */
  @JsonIgnore
  public static boolean isFlaggedByModeration(CompletionResponse chatCompletionResponse) {
    boolean flagged = false;
    if (chatCompletionResponse != null && chatCompletionResponse.getChoices() != null) {
      for (CompletionChoice chatCompletionChoice : chatCompletionResponse.getChoices()) {
        if (CHOICE_INDEX == chatCompletionChoice.getIndex()) {
          final String finishReason = chatCompletionChoice.getFinishReason();
          // Either finish reason counts as flagged, so providers that use different names for a
          // moderation stop are both covered.
          if ("moderationFlagged".equals(finishReason) || "content_filter".equals(finishReason)) {
            flagged = true;
          }
          break;

        }
      }
    }

    return flagged;
  }


  /**
   * @return <code>true</code> if the text completion is incomplete. By default <code>false</code>.
   */
  @JsonIgnore
  public static boolean isIncompleteCompletion(CompletionResponse chatCompletionResponse) {
    boolean incomplete = false;
    if (chatCompletionResponse != null && chatCompletionResponse.getChoices() != null) {
      for (CompletionChoice chatCompletionChoice : chatCompletionResponse.getChoices()) {
        if (CHOICE_INDEX == chatCompletionChoice.getIndex()) {
          String finishReason = chatCompletionChoice.getFinishReason();
          // "length" means generation stopped at the token limit, so the text is cut off rather
          // than finished.
          if ("length".equals(finishReason)) {
            incomplete = true;
          }
          break;
        }
      }
    }

    return incomplete;
  }
  
  /**
   * @return The finish reason field from the first message. Can be null.
   */
  @JsonIgnore
  public static String getFinishReason(CompletionResponse chatCompletionResponse) {
    String finishReason = null;
    if (chatCompletionResponse != null && chatCompletionResponse.getChoices() != null) {
      for (CompletionChoice chatCompletionChoice : chatCompletionResponse.getChoices()) {
        if (CHOICE_INDEX == chatCompletionChoice.getIndex()) {
          // Null when no choice has index 0, or when that choice carries no finish reason.
          finishReason = chatCompletionChoice.getFinishReason();
          break;
        }
      }
    }

    return finishReason;
  }
  
  /**
   * @return <code>true</code> if the response has tool calls.
   */
  @JsonIgnore
  public static boolean hasToolCalls(CompletionResponse chatCompletionResponse) {
    boolean hasToolCalls = false;
    if (chatCompletionResponse != null && chatCompletionResponse.getChoices() != null) {
      for (CompletionChoice chatCompletionChoice : chatCompletionResponse.getChoices()) {
        if (CHOICE_INDEX == chatCompletionChoice.getIndex()) {
          // A present but empty tool-call list counts as no tool calls, the same as a null list or
          // a null message.
          hasToolCalls = chatCompletionChoice.getMessage() != null && chatCompletionChoice.getMessage().getToolCalls() != null
              && !chatCompletionChoice.getMessage().getToolCalls().isEmpty();
          break;
        }
      }
    }

    return hasToolCalls;
  }

  /**
   * @param response The response that accumulates a streamed completion.
   * 
   * @return The message of the first choice, added empty when the response has none.
   */
  public static CompletionMessage getOrInitFirstChoiceMessage(CompletionResponse response) {
    if (response.getChoices() == null || response.getChoices().isEmpty()) {
      response.setChoices(new ArrayList<>(List.of(new CompletionChoice())));
    }
    CompletionChoice choice = response.getChoices().get(0);
    if (choice.getMessage() == null) {
      choice.setMessage(new CompletionMessage(""));
    }
    return choice.getMessage();
  }

  /**
   * @param message The accumulated message.
   * @param text    The text to add at the end of its content.
   */
  public static void appendCompletionText(CompletionMessage message, String text) {
    message.setContent(message.getContent() == null ? text : message.getContent() + text);
  }

  /**
   * Adds the reasoning of a streamed chunk at the end of the accumulated reasoning.
   * 
   * @param message The accumulated message.
   * @param chunk   The message of the chunk.
   */
  public static void mergeReasoningInCompletionMessageChunk(CompletionMessage message, CompletionMessage chunk) {
    if (chunk.getReasoning() != null) {
      message.setReasoning(message.getReasoning() == null ? chunk.getReasoning() : message.getReasoning() + chunk.getReasoning());
    }
  }
}
