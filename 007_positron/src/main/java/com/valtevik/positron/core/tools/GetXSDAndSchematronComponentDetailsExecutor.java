package com.valtevik.positron.core.tools;

import com.valtevik.positron.core.interactions.DocumentContentInteractor;
import com.valtevik.positron.core.tools.thread.strategy.ThreadFunctionCallStrategy;
import com.valtevik.positron.core.util.OutlineComponentsUtil;
import com.valtevik.positron.utilities.functions.ChatFunctionSignature;
import com.valtevik.positron.utilities.functions.GetXSDAndSchematronComponentDetailsSignature;
import com.valtevik.positron.utilities.functions.IComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * XSD and Schematron component details provider function.
 */
public class GetXSDAndSchematronComponentDetailsExecutor extends DocumentAccessFunctionExecutor {
  private static final Logger log = LoggerFactory.getLogger(GetXSDAndSchematronComponentDetailsExecutor.class);
  private GetXSDAndSchematronComponentDetailsSignature getXSDAndSchematronComponentDetailsSignature
            = new GetXSDAndSchematronComponentDetailsSignature();
  
  @Override
  public Object execute(String toolId, Object arguments) {
    DocumentContentInteractor documentContentExtractor = getDocumentContentExtractor();
    if(documentContentExtractor == null) {
      log.error("DocumentContentExtractor is not available");
    }
    
    if (OutlineComponentsUtil.checkGetComponentsProviderAvailable()) {
      // Any argument that is not an IComponent throws here, outside the try, so it never reaches
      // the fallback below.
      IComponent iComponent = (IComponent) arguments;
      // Blank or literal "null" type and name become real nulls before the lookup, so a name of
      // "null" is treated as unset.
      fixUpComponent(iComponent);
      try {
        return OutlineComponentsUtil.findComponent(iComponent);
      } catch (Exception e) {
        // A failed lookup is only logged at debug level, and execution falls through to the
        // caret-text fallback.
        log.debug(e.getMessage(), e);
      }
    }
    // ====== Fall back to searching for the relevant details in the document!======
    
    // Use the one that returns details around the caret.
    GetTextAroundCaretFunctionExecutor functionExecutor =  new GetTextAroundCaretFunctionExecutor();
    // Notice here it uses the existing DocumentContentInteractor
    functionExecutor.setDocumentContentExtractorSupplier(() -> documentContentExtractor);
    // Reached when the provider is unavailable or the lookup threw. No arguments are passed on, so
    // the requested type and name do not shape this result.
    return functionExecutor.execute(toolId, null);
  }

  @Override
  public ChatFunctionSignature getFunctionSignature() {
    return getXSDAndSchematronComponentDetailsSignature;
  }
  
  /**
   * Fix the fields in case some field was set as empty or as the string null.
   * 
   * @param iComponent The component to fix.
   */
  private void fixUpComponent(IComponent iComponent) {
    String type = iComponent.getType();
    if(type != null && (type.isEmpty() || type.equals("null"))) {
      iComponent.setType(null);
    }
    String name = iComponent.getName();
    if(name != null && (name.isEmpty() || name.equals("null"))) {
      iComponent.setName(null);
    }
  }
  
  /**
   * There can be different AI calls running at the same time but they should NOT cancel each other!
   */
  @Override
  public ThreadFunctionCallStrategy getFunctionCallsRequestThreadStrategy() {
    return ThreadFunctionCallStrategy.KEEP_ALL_CALLS;
  }
}
