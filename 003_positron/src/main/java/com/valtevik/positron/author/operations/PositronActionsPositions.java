/*
 * Keeps, per chat session id, a start and end Position created in the document content, so an
 * offset range recorded now can be read later. Setting a range again replaces both positions,
 * unknown ids read as null, and removing an unknown id does nothing.
 */
package com.valtevik.positron.author.operations;

import java.util.HashMap;
import java.util.Map;

import javax.swing.text.BadLocationException;
import javax.swing.text.Position;

import ro.sync.ecss.extensions.api.AuthorDocumentController;

public class PositronActionsPositions {
  private Map<String, Position> startPositions = new HashMap<>();
  private Map<String, Position> endPositions = new HashMap<>();
  
  public void setActionPosition(String chatSessionId, AuthorDocumentController docController, int startOffset, int endOffset) throws BadLocationException {
    // The start is stored before the end is created, so a BadLocationException for endOffset
    // leaves the new start paired with the previous end.
    startPositions.put(chatSessionId, docController.createPositionInContent(startOffset));
    endPositions.put(chatSessionId, docController.createPositionInContent(endOffset));
  }
  
  public Position getStartPosition(String chatSessionId) throws BadLocationException {
    return startPositions.get(chatSessionId);
  }
  
  public Position getEndPosition(String chatSessionId) throws BadLocationException {
    return endPositions.get(chatSessionId);
  }
  
  public void removedPosition(String chatSessionId)  {
    startPositions.remove(chatSessionId);
    endPositions.remove(chatSessionId);
  }
}
