/*
 * Tool that returns the content of the document open in the main editor for the assistant. It asks
 * the document interactor to expand the context kept in the shared ContextInfoSession, and falls
 * back to content around the caret when there is no session or the expansion yields nothing. The
 * read goes through ContextExtractorUtil with the editor location, which returns either that
 * content or an access-denied message.
 */
package com.valtevik.positron.core.tools;

import com.valtevik.positron.core.aiignore.OperationCancelledByAiIgnoreException;
import com.valtevik.positron.core.interactions.ContextInfo;
import com.valtevik.positron.core.interactions.DocumentContentInteractor;
import com.valtevik.positron.core.tools.thread.strategy.ThreadFunctionCallStrategy;
import com.valtevik.positron.core.util.ContextExtractorUtil;
import com.valtevik.positron.utilities.functions.ChatFunctionSignature;
import com.valtevik.positron.utilities.functions.ExpandContextFunctionSignature;

import java.net.URL;
import java.util.Optional;

import javax.swing.text.BadLocationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Function executor for expand context.
 */
public class ExpandContextFunctionExecutor extends DocumentAccessFunctionExecutor {

  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(ExpandContextFunctionExecutor.class);
  
  private ExpandContextFunctionSignature signature = new ExpandContextFunctionSignature();
  
  @Override
  public ChatFunctionSignature getFunctionSignature() {
    return signature;
  }

  @Override
  public Object execute(String toolId, Object arguments)  throws CannotExecuteFunctionException {
    // Returned unchanged when no interactor is available.
    String reponse = "No document is opened in the application main editor area.";
    
    DocumentContentInteractor docInteractor = getDocumentContentExtractor();
    if (docInteractor != null) {
      // A missing editor location becomes a null string instead of failing in toExternalForm.
      String location = Optional.ofNullable(docInteractor.getEditorLocation())
          .map(URL::toExternalForm)
          .orElse(null);
      
      // extractContent is passed lazily, so the document is only read if the helper calls the
      // supplier.
      reponse = ContextExtractorUtil.getContentOrAccessDeniedMessage(
          location, () -> extractContent(docInteractor), true);
    }
    
    return reponse;
  }

  /**
   * Expand the editor content, returning only the usable content.
   * @param docInteractor Used for interrogating the open document.
   * @return The expanded document content.
   */
  private String extractContent(DocumentContentInteractor docInteractor) {
    String content = null;
    
    try {
      ContextInfoSession contextInfoSession = getContextInfoSession();
      if (contextInfoSession != null) {
        // Expansion works from the session's stored context; a null result sends the code to the
        // caret fallback.
        ContextInfo ctx = docInteractor.expandContext(contextInfoSession);
        if (ctx != null) {
          content = ctx.getUsableContent();
        } else {
          // Same fallback call, with argument 6000, as when no session exists.
          content = docInteractor.getContentAroundCaret(6000);
        }
      } else {
        content = docInteractor.getContentAroundCaret(6000);
      }
    } catch (BadLocationException | OperationCancelledByAiIgnoreException e) {
      // The error is only logged, so the method returns null content to the helper.
      log.error(e.getMessage(), e);
    }
    
    return content;
  }

  @Override
  public ThreadFunctionCallStrategy getFunctionCallsRequestThreadStrategy() {
  		return ThreadFunctionCallStrategy.KEEP_ONLY_LAST_CALL;
  }
}
