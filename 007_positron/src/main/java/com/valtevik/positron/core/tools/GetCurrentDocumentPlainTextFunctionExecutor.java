package com.valtevik.positron.core.tools;

import com.valtevik.positron.core.aiignore.OperationCancelledByAiIgnoreException;
import com.valtevik.positron.core.interactions.DocumentContentInteractor;
import com.valtevik.positron.core.tools.thread.strategy.ThreadFunctionCallStrategy;
import com.valtevik.positron.core.util.ContextExtractorUtil;
import com.valtevik.positron.utilities.functions.ChatFunctionSignature;
import com.valtevik.positron.utilities.functions.GetCurrentDocumentPlainTextFunctionSignature;

import java.net.URL;

import javax.swing.text.BadLocationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieve the content of the document associated only with the main editor area.
 */
public class GetCurrentDocumentPlainTextFunctionExecutor extends DocumentAccessFunctionExecutor{

  /**
   * Logging facility.
   */
  private static final Logger log = LoggerFactory.getLogger(GetCurrentDocumentPlainTextFunctionExecutor.class);
  /**
   * Function definition.
   */
  private GetCurrentDocumentPlainTextFunctionSignature getDocumentTextFunctionDef;
  
  
  /**
   * Constructor.
   */
  public GetCurrentDocumentPlainTextFunctionExecutor() {
    getDocumentTextFunctionDef = new GetCurrentDocumentPlainTextFunctionSignature();
  }
  
  /**
   * Without a main editor document, a fixed message is returned instead of text.
   */
  @Override
  public Object execute(String toolId, Object arguments) {
    String toRet = null;
    DocumentContentInteractor documentContentExtractor = getDocumentContentExtractor();
    if(documentContentExtractor == null) {
      toRet = "No document is opened in the application main editor area.";
    } else {
      URL editorLocation = documentContentExtractor.getEditorLocation();
      // Same access handling as the marked-up variant, but no line numbering option is applied
      // here.
      toRet = 
          ContextExtractorUtil.getContentOrAccessDeniedMessage(
              editorLocation != null ? editorLocation.toExternalForm() : null, 
              () -> {
                try {
                  // Get the document plain text: it we have selection we don't care
                  String entireDocumentPlainTextContent = 
                      documentContentExtractor.getEntireDocumentContent(/* XML tags*/ false).getUsableContent();
    
                  // Return content.
                  return entireDocumentPlainTextContent;
                } catch (BadLocationException e) {
                  // The supplier returns null here, and for an AI ignore cancellation.
                  log.error(e.getMessage(), e);
                } catch (OperationCancelledByAiIgnoreException e) {
                  // Do nothing.
                }
                
                return null;
              }  ,
              true);
    }
    
    return toRet;
  }


  @Override
  public ChatFunctionSignature getFunctionSignature() {
    return getDocumentTextFunctionDef;
  }

  @Override
  public ThreadFunctionCallStrategy getFunctionCallsRequestThreadStrategy() {
    // Let only the last thread to be executed so that the user does not have to wait for all pending threads to finish but just the last one.
    return ThreadFunctionCallStrategy.KEEP_ONLY_LAST_CALL;
  }

}
