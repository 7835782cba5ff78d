/*
 * Records the current Author selection as the target range for a chat session. It reads the
 * selection's start and end offsets and stores them through ActionPositionsUtil under the session
 * id, so a later InsertReplaceOperation with the same id can look them up.
 */
package com.valtevik.positron.author.operations;

import javax.swing.text.BadLocationException;

import ro.sync.ecss.extensions.api.ArgumentsMap;
import ro.sync.ecss.extensions.api.AuthorOperationException;
import ro.sync.ecss.extensions.api.AuthorSelectionModel;
import ro.sync.ecss.extensions.api.ContentInterval;
import ro.sync.ecss.extensions.api.WebappCompatible;
import ro.sync.ecss.extensions.api.webapp.AuthorDocumentModel;
import ro.sync.ecss.extensions.api.webapp.AuthorOperationWithResult;
import ro.sync.ecss.extensions.api.webapp.WebappRestSafe;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;

@WebappRestSafe
@WebappCompatible
public class SetSelectionAsInsertPositionOperation extends AuthorOperationWithResult {

  @Override
  public String doOperation(AuthorDocumentModel model, ArgumentsMap args) throws IllegalArgumentException, AuthorOperationException {
      // A missing argument becomes the string "null" and is used as the key as is.
      String chatSessionId = String.valueOf(args.getArgumentValue("chatSessionId"));
      try {
        WSAuthorEditorPage page = (WSAuthorEditorPage) model.getWSEditor().getCurrentPage();
        AuthorSelectionModel selectionModel = page.getAuthorSelectionModel();
        ContentInterval selectionInterval = selectionModel.getSelectionInterval();
        int startOffset = selectionInterval.getStartOffset();
        int endOffset = selectionInterval.getEndOffset();
        
        ActionPositionsUtil.storePositions(model, startOffset, endOffset, chatSessionId);
        return "ok";
      } catch (BadLocationException ex) {
        // Only the message is kept; the BadLocationException is not attached as the cause.
        throw new AuthorOperationException(ex.getMessage());
      }
  }

}
