package com.valtevik.positron.core.responses.handler;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.valtevik.positron.core.chat.ChatInteractor;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Această clasă realizează parsarea într-o manieră incrementală a raspunsurilor
 * structurate în format JSON sau primesc chunk-uri de text care trebuie pur si simplu afisate.
 */
public class ResponseParser {
  
  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(ResponseParser.class);


  /**
   * Component car interactioneaza cu UI-ul chat-ului.
   */
  private ChatInteractor chatInteractor;
  /**
   * Canal de scriere pentru chunk-urile primite la parsare.
   */
  private PipedOutputStream outputStream;
  /**
   * Canal de citire a chunk-urilor.
   */
  private PipedInputStream inputStream;
  /**
   * Parserul utilzat pentru parsarea raspunsului curent.
   */
  private JsonParser parser;
  /**
   * Thread-ul care consumă si proceseaza înregistrările primite în {@link #outputStream}.
   */
  private Thread responseConsumerThread;
  /**
   * Handler-ul utilizat pentru parsare.
   */
  private IResponseFormatHandler responseFormatHandler;
  /**
   * The text written into the pipe and not shown as plain text yet, shown if the answer turns out
   * to be no JSON.
   */
  private final StringBuilder writtenText = new StringBuilder();


  /**
   * Constructor pentru inițializarea parserului.
   * 
   * @param shouldReceiveStructuredResponse 
   *                           <code>true</code> dacă se așteaptă un raspuns structurat JSON
   * @param chatInteractor     instanță a {@link ChatInteractor} pentru interacțiune cu UI
   */
  public ResponseParser(boolean shouldReceiveStructuredResponse,
      ChatInteractor chatInteractor) {
    this.chatInteractor = chatInteractor;
    this.responseFormatHandler = new ResponseFormatHandler(chatInteractor);
    
    // Without structured mode no pipe or thread exists, so addNewChunk shows every chunk directly.
    if (shouldReceiveStructuredResponse) {
      outputStream = new PipedOutputStream();
      try {
        inputStream = new PipedInputStream(outputStream);
        // The JSON parser blocks until more bytes arrive, so it reads from the pipe on its own
        // thread.
        responseConsumerThread = new Thread(this::consumeResponse, "ResponseFormatHandlerThread");
        responseConsumerThread.start();
      } catch (IOException e) {
        log.error(e.getMessage(), e);
      }
    }
  }

  /**
   * Procesează un nou chunk de text, fie prin scriere în stream pentru parsare, fie prin afișare
   * directă.
   * 
   * @param chunkText chunk-ul de text de procesat
   */
  public void addNewChunk(String chunkText) {
    if (outputStream != null) {
      try {
        // Blocks while the pipe buffer is full, until the consumer reads. Fails with IOException
        // once the reading side is closed or its thread has ended.
        synchronized (writtenText) {
          outputStream.write(chunkText.getBytes(StandardCharsets.UTF_8));
          outputStream.flush();
          writtenText.append(chunkText);
        }
      } catch (IOException e) {
        // astfel stim ca parserul a renuntat ca a avut deja o exceptie
        // ulterior vom trata orice chunk ca text normal
        try {
          // Dropping both streams sends every later chunk to plain display. The failed chunk
          // itself is shown just below, after the text of an answer that is no JSON.
          inputStream.close();
          inputStream = null;
          outputStream = null;
        } catch (IOException e1) {
        }
        synchronized (writtenText) {
          chatInteractor.showAIAssistantChunkMessage(
              (parser != null && parser.getCurrentToken() == null ? writtenText : "") + chunkText);
          writtenText.setLength(0);
        }

      }
    } else {
      chatInteractor.showAIAssistantChunkMessage(chunkText);
    }
  }

  /**
   * Consumă și procesează răspunsul JSON secvențial. Creează un parser și apelează handler-ul
   * pentru a procesa datele.
   */
  private void consumeResponse() {
    try {
      parser = new JsonFactory().createParser(inputStream);
      handleJsonObject(parser, responseFormatHandler);
    } catch (UnsupportedOperationException | IOException e) {
      log.error(e.getMessage(), e);
      // An answer that is no JSON (nothing parsed) is shown as plain text. The pipe is closed first,
      // so that a later chunk fails to be written and is shown after this text.
      if (parser != null && parser.getCurrentToken() == null) {
        closeParser();
        synchronized (writtenText) {
          if (writtenText.length() > 0) {
            chatInteractor.showAIAssistantChunkMessage(writtenText.toString());
            writtenText.setLength(0);
          }
        }
      }
    } finally {
      // This runs on parse errors too. The pipe closes, so the next write in addNewChunk fails and
      // switches to plain text.
      closeParser();
    }
  }

  /**
   * Marchează sfârșitul parsării: închide canalul de scriere sau parserul.
   */
  public void completionEnd() {
    if (responseConsumerThread != null && responseConsumerThread.isAlive() && outputStream != null) {
      try {
        // Closing the writing side lets the consumer parse the bytes still buffered, reach the end
        // of the input and then close the parser itself.
        outputStream.close();
      } catch (IOException e) {
        log.error(e.getMessage(), e);
      }
    } else {
      closeParser();
    }
  }

  /**
   * Închide parserul și streamurile asociate.
   */
  private void closeParser() {
    try {
      if (parser != null) {
        // Closing the Jackson parser also closes its source stream by default, so the pipe needs
        // no separate close here.
        parser.close();
      } else {
        if (inputStream != null) {
          inputStream.close();
        } else if (outputStream != null) {
          outputStream.close();
        }
      }
    } catch (IOException e) {
      // ignored
    }
  }

  /**
   * @return thread-ul care consumă răspunsul.
   */
  Thread getResponseConsumerThread() {
    return responseConsumerThread;
  }


  /**
   * Parsează un obiect JSON și procesează câmpurile sale folosind handler-ul. Continuă până la
   * întâlnirea sfârșitului obiectului.
   * 
   * @param parser       parserul JSON
   * @param handler      handler-ul pentru procesarea câmpurilor
   * @throws IOException în caz de eroare de I/O
   */
  private static void handleJsonObject(JsonParser parser, IResponseFormatHandler handler)
      throws IOException {
    // Stops at the END_OBJECT of this level. Nested objects are consumed first by the recursive
    // calls.
    JsonToken token;
    while ((token = parser.nextToken()) != JsonToken.END_OBJECT && token != null
        && !Thread.currentThread().isInterrupted()) {
      handleJsonField(parser, handler);
    }
  }

  /**
   * Procesează un câmp JSON, identificându-i numele, tipul și conținutul folosind handler-ul.
   * 
   * @param parser       parserul JSON
   * @param handler      handler-ul pentru procesarea câmpului
   * @throws IOException în caz de eroare de I/O
   */
  private static void handleJsonField(JsonParser parser, IResponseFormatHandler handler)
      throws IOException {
    String fieldname = parser.getCurrentName();
    if (fieldname != null) {
      JsonToken nextToken = parser.nextToken();
      // The field is started before its value is reported, so the handler routes the value by this
      // field's name.
      handler.handleFieldStarted(fieldname);
      if (nextToken == JsonToken.START_OBJECT) {
        handleJsonObject(parser, handler);
      } else if (nextToken == JsonToken.START_ARRAY) {
        handleJsonArray(parser, handler);
      } else {
        // A scalar value is sent whole, as a single chunk.
        handler.handleFieldContentChunk(String.valueOf(parser.getText()));
      }
      // Ended after its value, including nested objects or arrays, keeping the handler's stack
      // balanced.
      handler.handleFieldEnded(fieldname);
    }
  }

  /**
   * Parsează un array JSON și procesează elementele sale folosind handler-ul.
   * 
   * @param parser       parserul JSON
   * @param handler      handler-ul pentru procesarea arrayului   
   * @throws IOException în caz de eroare de I/O
   */
  private static void handleJsonArray(JsonParser parser, IResponseFormatHandler handler)
      throws IOException {
    // Ends at the matching END_ARRAY. Objects inside the array are parsed field by field.
    while (parser.nextToken() != JsonToken.END_ARRAY && !Thread.currentThread().isInterrupted()) {
      if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
        handleJsonObject(parser, handler);
      } else if (parser.getText() != null) {
        handler.handleFieldContentChunk(String.valueOf(parser.getText()));
        handleJsonField(parser, handler);
      }

    }
  }


  /**
   * Setează handler-ul pentru formatarea răspunsurilor.
   *
   * @param responseFormatHandler 
   *     handler-ul de parsare de inlocuit.
   */
  public void setResponseFormatHandler(IResponseFormatHandler responseFormatHandler) {
    // consumeResponse reads this field once, when it starts parsing.
    this.responseFormatHandler = responseFormatHandler;
  }
}
