/*
 * Removes the stored action start and end positions for one chat session from the editor's editing
 * session context, and always answers "ok". ActionPositionsUtil reads the positions object from
 * the current context or from its source context, drops this session's entry, and writes the
 * object back into the current context.
 */
package com.valtevik.positron.author.operations;

import javax.swing.text.BadLocationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.ecss.extensions.api.ArgumentsMap;
import ro.sync.ecss.extensions.api.AuthorOperationException;
import ro.sync.ecss.extensions.api.WebappCompatible;
import ro.sync.ecss.extensions.api.webapp.AuthorDocumentModel;
import ro.sync.ecss.extensions.api.webapp.AuthorOperationWithResult;
import ro.sync.ecss.extensions.api.webapp.WebappRestSafe;

@WebappRestSafe
@WebappCompatible
public class ClearActionContextOperation extends AuthorOperationWithResult {

  private static final Logger log = LoggerFactory.getLogger(ClearActionContextOperation.class);
  
  @Override
  public String doOperation(AuthorDocumentModel model, ArgumentsMap args)
      throws IllegalArgumentException, AuthorOperationException {
    String chatSessionId = String.valueOf(args.getArgumentValue("chatSessionId"));
    
    try {
      ActionPositionsUtil.clearStoredPosition(model, chatSessionId);
    } catch (BadLocationException ex) {
      // A failure to clear is only logged, so the client still receives "ok".
      log.error("Action positions cannot be clear: " + ex.getMessage());
    }
    
    return "ok";
  }

}
