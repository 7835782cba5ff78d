package com.valtevik.positron.core.tools;

import com.valtevik.positron.core.tools.thread.strategy.ThreadFunctionCallStrategy;
import com.valtevik.positron.core.util.TextUtils;
import com.valtevik.positron.utilities.functions.ChatFunctionSignature;
import com.valtevik.positron.utilities.functions.DocumentURL;
import com.valtevik.positron.utilities.functions.FunctionsAndRAGHelperProvider;
import com.valtevik.positron.utilities.functions.GetContentForDocumentURLFunctionSignature;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.URLUtil;

/**
 * Retrieve the content for a document URL
 */
public class GetContentForDocumentURLFunctionExecutor implements FunctionExecutor{

  /**
   * Logging facility.
   */
  private static final Logger log = LoggerFactory.getLogger(GetContentForDocumentURLFunctionExecutor.class);
  
  /**
   * Error response prefix.
   */
  private static final String ERROR_RESPONSE = "ERROR: Could not obtain content from URL location: ";
  

  /**
   * The URL is missing.
   */
  static final String NO_URL_ERROR =
      "The 'docUrl' parameter is missing. Please provide a valid URL and try again to proceed.";
  /**
   * Function definition.
   */
  private GetContentForDocumentURLFunctionSignature functionDef;
  
  
  /**
   * Constructor.
   */
  public GetContentForDocumentURLFunctionExecutor() {
    functionDef = new GetContentForDocumentURLFunctionSignature();
  }
  
  /**
   * Never throws. Missing arguments or a missing docURL give NO_URL_ERROR, and access or IO
   * failures give an ERROR_RESPONSE text.
   */
  @Override
  public Object execute(String toolId, Object arguments) {
    if(log.isDebugEnabled()) {
      log.debug("Retrieve doc content " + arguments);
    }
    
    String toRet = NO_URL_ERROR;
    DocumentURL docIdArg = (DocumentURL) arguments;
    if(docIdArg != null) {
      String docLocation = docIdArg.docURL;

      if(log.isDebugEnabled()) {
        log.debug("Doc URL " + docLocation);
      }
      
      if(docLocation != null) {
        try {
          
          // A location that cannot be converted is treated as malformed. Passwords are filtered
          // from the message so credentials in the location are not echoed. The access check then
          // sees the URL before enrichURLWithConnectionData adds connection data.
          URL docUrl = URLUtil.convertToURL(docLocation);
          
          if(docUrl == null) {
            throw new MalformedURLException("Could not convert to URL: " + URLUtil.filterPasswords(docLocation));
          }
          
          // Extension point for subclasses.
          checkDocumentLocation(docUrl);
          
          // Extension point for subclasses.
          URL targetURL = enrichURLWithConnectionData(docUrl);
          
          // Delegate the content retrieval
          toRet = FunctionsAndRAGHelperProvider.getProjectRAGHelper().getDocumentContent(
              targetURL.toExternalForm());
          
        } catch (IOException |DocumentAccessDeniedException e) {
          // The failure text is returned to the model as the call result instead of aborting the
          // call.
          toRet = ERROR_RESPONSE + e.getMessage();
        }
        
        if(log.isDebugEnabled()) {
          log.debug("Expanded to " + toRet);
        }
      }
      // Numbering is applied to whatever text toRet holds at this point, content or message.
      if(docIdArg.lineNumbering) {
        toRet = TextUtils.addLineNumbering(toRet);
      }
    }
    
    return toRet;
  }
  
  /**
   * Check a document location.
   *  
   * @param documentLocation Document location.
   * 
   * @throws DocumentAccessDeniedException Document not granted for AI processing.
   */
  protected void checkDocumentLocation(URL documentLocation) throws DocumentAccessDeniedException {

  }
  
  /**
   * Extension point which would be usable by third parties to create a subclass
   * that would enrich the URL with connection info (for example to add credentials
   * or other means of authentication).
   * 
   * @param url The URL.
   * 
   * @return The processed URL.
   */
  protected URL enrichURLWithConnectionData(URL url) {
    // By default the URL is returned unchanged.
    return url;
  }
  
  @Override
  public ChatFunctionSignature getFunctionSignature() {
    return functionDef;
  }
  
  @Override
  public ThreadFunctionCallStrategy getFunctionCallsRequestThreadStrategy() {
    // Let only the last thread to be executed so that the user does not have to wait for all pending threads to finish but just the last one.
    return ThreadFunctionCallStrategy.KEEP_ONLY_LAST_CALL;
  }

}
