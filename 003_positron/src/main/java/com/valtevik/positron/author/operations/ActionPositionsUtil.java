package com.valtevik.positron.author.operations;

import javax.swing.text.BadLocationException;
import javax.swing.text.Position;

import ro.sync.ecss.extensions.api.access.EditingSessionContext;
import ro.sync.ecss.extensions.api.webapp.AuthorDocumentModel;

/**
 * Helper class to handle action positions.
 *
 */
public class ActionPositionsUtil {
  
  /**
   * The id for shared context.
   */
  private static final String POSITRON_ACTIONS_POSITIONS_ID = "POSITRON_ACTIONS_POSITIONS";
  
  /**
   * Private constructor.
   */
  private ActionPositionsUtil() {
    // Nothing.
  }
  
  /**
   * Stores the provided positions.
   * 
   * @param model editor model.
   * @param startOffset start offset.
   * @param endOffset end offset.
   * @param chatSessionId chatSessionId.
   * @throws BadLocationException start/end offset cannot be translated to positions.
   */
  public static void storePositions(
      final AuthorDocumentModel model, int startOffset, int endOffset, String chatSessionId) throws BadLocationException {
    // The context is read here only to write the positions object back at the end; the lookup
    // below goes through the source context as well.
    EditingSessionContext editingContext = model.getAuthorAccess().getEditorAccess().getEditingContext();
    // The positions object may be new, or found only in the source editing context. The set call
    // below stores it in this context so later lookups find it without the fallback.
    PositronActionsPositions actionsPositions = getActionsPositionsFromSessionContext(model);
    actionsPositions.setActionPosition(chatSessionId, model.getAuthorDocumentController(), startOffset, endOffset);
    editingContext.setAttribute(POSITRON_ACTIONS_POSITIONS_ID, actionsPositions);
  }

  /**
   * Gets the positions map from the editor context.
   * 
   * @param model Editor model.
   * 
   * @return Map or create a new map is no entry was found.
   */
  private static PositronActionsPositions getActionsPositionsFromSessionContext(final AuthorDocumentModel model) {
    EditingSessionContext editingContext = model.getAuthorAccess().getEditorAccess().getEditingContext();
    /*
     * If the attribute isn't available in this editing context,
     * retrieve it from the source editing context.
     */
    Object actionsPositionsObj = editingContext.getAttribute(POSITRON_ACTIONS_POSITIONS_ID);
    // Positions stored through another context are reached through the "source.editing.context"
    // attribute, one level only.
    if(actionsPositionsObj == null) {
      Object sourceEditingContextObj = editingContext.getAttribute("source.editing.context");
      if(sourceEditingContextObj != null) {
        actionsPositionsObj = ((EditingSessionContext) sourceEditingContextObj)
            .getAttribute(POSITRON_ACTIONS_POSITIONS_ID);
      }
    }
    
    PositronActionsPositions actionsPositions;
    // A new instance is not stored here. Getters on a context without stored positions read an
    // empty object that is then discarded.
    if(actionsPositionsObj == null) {
      // No map yet, create one.
      actionsPositions = new PositronActionsPositions();
    } else {
      // Anything stored under this id must be a PositronActionsPositions, or this cast throws
      // ClassCastException.
      actionsPositions = (PositronActionsPositions) actionsPositionsObj;
    
    }
    return actionsPositions;
  }

  /**
   * @param model editor model.
   * @return The start position for the action context.
   * @throws BadLocationException for invalid positions.
   */
  public static Position getStartPosition(
      final AuthorDocumentModel model, String chatSessionId) throws BadLocationException {
    PositronActionsPositions actionsPositions = getActionsPositionsFromSessionContext(model);
   
    return actionsPositions.getStartPosition(chatSessionId);
  }
  
  /**
   * @param model editor model.
   * @return The end position for the action context.
   * @throws BadLocationException for invalid positions.
   */
  public static Position getEndPosition(
      final AuthorDocumentModel model, String chatSessionId) throws BadLocationException {
    PositronActionsPositions actionsPositions = getActionsPositionsFromSessionContext(model);
   
    return actionsPositions.getEndPosition(chatSessionId);
  }
  
  /**
   * Clears the stored positions.
   * @param model The document model.
   * @param chatSessionId The chat session ID.
   *
   * @throws BadLocationException If the positions could not be cleared.
   */
  public static void clearStoredPosition( final AuthorDocumentModel model, String chatSessionId) throws BadLocationException {
    EditingSessionContext editingContext = model.getAuthorAccess().getEditorAccess().getEditingContext();
    PositronActionsPositions actionsPositions = getActionsPositionsFromSessionContext(model);
    actionsPositions.removedPosition(chatSessionId);
    // Written back for the same reason as in storePositions: a new or source-context instance
    // would otherwise not persist in this context.
    editingContext.setAttribute(POSITRON_ACTIONS_POSITIONS_ID, actionsPositions);
  }
}
