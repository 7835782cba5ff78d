/*
 * Receives parse events: a field's start, its content chunks, then its end.
 */
package com.valtevik.positron.core.responses.handler;

public interface IResponseFormatHandler {

  void handleFieldStarted(String jsonField);

  void handleFieldContentChunk(String chunk);

  void handleFieldEnded(String jsonField);

 
}
