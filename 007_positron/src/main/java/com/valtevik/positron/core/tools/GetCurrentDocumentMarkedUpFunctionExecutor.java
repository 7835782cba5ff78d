package com.valtevik.positron.core.tools;

import com.valtevik.positron.core.aiignore.OperationCancelledByAiIgnoreException;
import com.valtevik.positron.core.interactions.DocumentContentInteractor;
import com.valtevik.positron.core.tools.thread.strategy.ThreadFunctionCallStrategy;
import com.valtevik.positron.core.util.ContextExtractorUtil;
import com.valtevik.positron.core.util.TextUtils;
import com.valtevik.positron.utilities.functions.ChatFunctionSignature;
import com.valtevik.positron.utilities.functions.ContentParams;
import com.valtevik.positron.utilities.functions.GetCurrentDocumentMarkedUpFunctionSignature;

import java.net.URL;

import javax.swing.text.BadLocationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieve the content of the document associated only with the main editor area.
 */
public class GetCurrentDocumentMarkedUpFunctionExecutor extends DocumentAccessFunctionExecutor{

  /**
   * Logging facility.
   */
  private static final Logger log = LoggerFactory.getLogger(GetCurrentDocumentMarkedUpFunctionExecutor.class);
  /**
   * Function definition.
   */
  private GetCurrentDocumentMarkedUpFunctionSignature getDocumentFunctionDef;
  
  
  /**
   * Constructor.
   */
  public GetCurrentDocumentMarkedUpFunctionExecutor() {
    getDocumentFunctionDef = new GetCurrentDocumentMarkedUpFunctionSignature();
  }
  
  /**
   * Without a main editor document, a fixed message is returned instead of content.
   */
  @Override
  public Object execute(String toolId, Object arguments) {
    String toRet = null;
    
    DocumentContentInteractor documentContentExtractor = getDocumentContentExtractor();
    if(documentContentExtractor == null) {
      toRet = "No document is opened in the application main editor area.";
    } else {
      URL editorLocation = documentContentExtractor.getEditorLocation();
      // The location may be null. The supplier yields null when reading fails or is cancelled by
      // the AI ignore rules; getContentOrAccessDeniedMessage decides the final text.
      toRet = 
          ContextExtractorUtil.getContentOrAccessDeniedMessage(
              editorLocation != null ? editorLocation.toExternalForm() : null, 
              () -> {
                try {
                  // Get the document entire content: it we have selection we don't care
                  String entireDocumentSerializedContent = 
                      documentContentExtractor.getEntireDocumentContent(/* XML tags*/true).getUsableContent();
                  // Return content.
                  return entireDocumentSerializedContent;
                } catch (BadLocationException e) {
                  log.error(e.getMessage(), e);
                } catch (OperationCancelledByAiIgnoreException e) {
                  // Do nothing.
                }
                
                return null;
              },
              true);
      
      // Numbering needs both present arguments and the flag; the no-document message is never
      // numbered.
      ContentParams params = (ContentParams) arguments;
      if (params != null && params.lineNumbering) {
        toRet = TextUtils.addLineNumbering(toRet);
      }
    }
    
    return toRet;
  }


  @Override
  public ChatFunctionSignature getFunctionSignature() {
    return getDocumentFunctionDef;
  }
  
  @Override
  public ThreadFunctionCallStrategy getFunctionCallsRequestThreadStrategy() {
    // Let only the last thread to be executed so that the user does not have to wait for all pending threads to finish but just the last one.
    return ThreadFunctionCallStrategy.KEEP_ONLY_LAST_CALL;
  }

}
