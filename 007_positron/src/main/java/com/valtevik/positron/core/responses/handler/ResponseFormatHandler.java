package com.valtevik.positron.core.responses.handler;

import com.valtevik.positron.core.chat.ChatInteractor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Manages handling of different types of response fields during parsing.
 */
public class ResponseFormatHandler implements IResponseFormatHandler {

  /**
   * Component car interactioneaza cu UI-ul chat-ului.
   */
  private ChatInteractor chatInteractor = null;

  /**
   * Stivă pentru urmărirea câmpurilor JSON
   */
  private Deque<String> fieldsStack;


  /**
   * Constructor pentru inițializarea formatter-ului.
   */
  public ResponseFormatHandler(ChatInteractor chatInteractor) {
    this.chatInteractor = chatInteractor;
    fieldsStack = new ArrayDeque<>();
  }

  /**
   * Gestionează conținutul chunk-urilor de text pentru diferite tipuri de câmpuri.
   */
  @Override
  public void handleFieldContentChunk(String chunk) {
    // With no open field, the chunk is shown as an ordinary assistant message.
    if (fieldsStack.isEmpty()) {
      // daca nu exista nici-un camp preluat din structuredResponse, response-ul trebuie afisat utilizand chunk-ul primit
      chatInteractor.showAIAssistantChunkMessage(chunk);
    } else {
      // Only the innermost open field decides the display, by its own name, whatever fields
      // enclose it.
      String currentField = fieldsStack.peek();
      if (StructuredResponseConstants.RESPONSE_FIELDS.containsKey(currentField)) {
        ResponseFieldType responseFieldType = StructuredResponseConstants.RESPONSE_FIELDS.get(currentField);
        if (responseFieldType == ResponseFieldType.CODEBLOCK) {
          // daca exista camp cu cod, il afisam pe acesta in UI utilizand codeChunk-ul primit
          chatInteractor.showAIAssistantCodeChunk(currentField, chunk);
        } else if (responseFieldType == ResponseFieldType.TEXT) {
          chatInteractor.showAIAssistantTextChunk(currentField, chunk);
        }
      }
    }
  }


  @Override
  public void handleFieldStarted(String jsonField) {
    fieldsStack.push(jsonField);
  }


  @Override
  public void handleFieldEnded(String jsonField) {
    // Pops the innermost field without comparing its name to jsonField. An empty stack makes pop
    // throw NoSuchElementException.
    fieldsStack.pop();    
  }

  /**
   * Returnează o listă cu câmpurile curente din stivă.
   */
  List<String> getCurrentFields() {
    // Returns a copy, innermost field first, so callers cannot change the stack.
    return new ArrayList<>(fieldsStack);
  }
}
