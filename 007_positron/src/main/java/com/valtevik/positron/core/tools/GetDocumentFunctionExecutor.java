/*
 * Exposes a tool named get_full_document that returns the whole document's usable content as a
 * string, ignoring its arguments. Each call fetches an extractor from the supplier and requests
 * the entire content with the flag true; null is returned when no extractor is available or
 * extraction fails.
 */
package com.valtevik.positron.core.tools;

import com.valtevik.positron.core.interactions.DocumentContentExtractor;

import java.util.function.Supplier;

import javax.swing.text.BadLocationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetDocumentFunctionExecutor implements FunctionExecutor {
  
  
  private static final Logger log = LoggerFactory.getLogger(GetDocumentFunctionExecutor.class);
  
  /**
   * Document content extractor.
   */
  private Supplier<DocumentContentExtractor> docExtractorSupplier;
  
  /**
   * Constructor
   * 
   * @param docExtractorSuplier Document content extractor.
   */
  public GetDocumentFunctionExecutor(Supplier<DocumentContentExtractor> docExtractorSuplier) {
    this.docExtractorSupplier = docExtractorSuplier;
  }


  @Override
  public String getFunctionName() {
    return "get_full_document";
  }

  @Override
  public String executeFunction(String arguments) {

    String toRet = null;

    // The supplier is queried on every call rather than once, so the result follows whichever
    // extractor is current at call time.
    DocumentContentExtractor documentContentExtractor = docExtractorSupplier.get();

    if (documentContentExtractor == null) {
      log.error("DocumentContentExtractor is not available");
      return toRet;
    } 
    
    try {
      toRet = documentContentExtractor.getEntireDocumentContent(true).getUsableContent();
    } catch (BadLocationException e) {
      // The exception is logged and swallowed, so toRet stays null and the caller gets null.
      log.error(e.getMessage(), e);
    }

    return toRet;
    }

}
