/*
 * Returns editor text around the caret, obtained from the document content extractor with the
 * fixed argument 6000. The text goes through a helper that receives the editor location and may
 * return an access-denied message instead. The component-detail executors reuse this class as
 * their fallback by installing their own extractor supplier before calling execute.
 */
package com.valtevik.positron.core.tools;

import com.valtevik.positron.core.interactions.DocumentContentInteractor;
import com.valtevik.positron.core.tools.thread.strategy.ThreadFunctionCallStrategy;
import com.valtevik.positron.core.util.ContextExtractorUtil;
import com.valtevik.positron.utilities.functions.ChatFunctionSignature;
import com.valtevik.positron.utilities.functions.GetTextAroundCaretFunctionSignature;

import java.net.URL;

import javax.swing.text.BadLocationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Function for fetching the text around the caret.
 *
 */
public class GetTextAroundCaretFunctionExecutor  extends DocumentAccessFunctionExecutor {
  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(GetTextAroundCaretFunctionExecutor.class);
  
  /**
   * The getTextAroundCaret function definition.
   */
  private GetTextAroundCaretFunctionSignature getTextAroundCaretFunctionDef = new GetTextAroundCaretFunctionSignature();
  
  @Override
  public Object execute(String toolId, Object arguments) {
    
    
    // Comes from whatever supplier was installed, which lets callers inject the extractor to use.
    DocumentContentInteractor documentContentExtractor = getDocumentContentExtractor();
    if(documentContentExtractor == null) {
      log.error("DocumentContentExtractor is not available");
      // Without an extractor the result is an empty string, not null and not the no-document
      // message.
      return "";
    }
    
    URL editorLocation = documentContentExtractor.getEditorLocation();
    // The location is passed as its external form, or as null when the editor has none. The
    // content is handed over as a supplier rather than read up front, so the helper decides
    // whether it is read.
    return ContextExtractorUtil.getContentOrAccessDeniedMessage(
        editorLocation != null ? editorLocation.toExternalForm() : null,
          () -> {
            try {
              return documentContentExtractor.getContentAroundCaret(6000);
            } catch (BadLocationException e) {
              log.error(e.getMessage(), e);
              // An invalid caret offset is logged and turned into null content for the helper, not
              // an exception.
              return null;
            }
          }, true);
  }
  
  @Override
  public ChatFunctionSignature getFunctionSignature() {
    return getTextAroundCaretFunctionDef;
  }

  @Override
  public ThreadFunctionCallStrategy getFunctionCallsRequestThreadStrategy() {
    return ThreadFunctionCallStrategy.KEEP_ONLY_LAST_CALL;
  }
}
