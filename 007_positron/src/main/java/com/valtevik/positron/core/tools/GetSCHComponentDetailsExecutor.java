/*
 * Resolves a component, described by type and name, through the outline components utility when
 * its provider is available. Placeholder type and name values are first cleared to null. If the
 * provider is unavailable or the lookup throws, it falls back to a text-around-caret executor
 * bound to the same document content extractor, so the caller gets the surrounding editor text
 * instead. Every call is kept under the KEEP_ALL_CALLS thread strategy.
 */
package com.valtevik.positron.core.tools;

import com.valtevik.positron.core.interactions.DocumentContentInteractor;
import com.valtevik.positron.core.tools.thread.strategy.ThreadFunctionCallStrategy;
import com.valtevik.positron.core.util.OutlineComponentsUtil;
import com.valtevik.positron.utilities.functions.ChatFunctionSignature;
import com.valtevik.positron.utilities.functions.GetSCHComponentDetailsSignature;
import com.valtevik.positron.utilities.functions.IComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes the getSCHComponentDetails function.
 */
public class GetSCHComponentDetailsExecutor extends DocumentAccessFunctionExecutor {
  
  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(GetSCHComponentDetailsExecutor.class);
  /**
   * The definition of the getSCHComponentDetails function.
   */
  private GetSCHComponentDetailsSignature getSCHComponentDetailsSignature = new GetSCHComponentDetailsSignature();

  @Override
  public Object execute(String toolId, Object arguments) {
    // Read once so the fallback executor receives this same instance through its supplier. A null
    // value is only logged here and is still handed to the fallback.
    DocumentContentInteractor documentContentExtractor = getDocumentContentExtractor();
    if (documentContentExtractor == null) {
      log.error("DocumentContentExtractor is not available");
    }

    if (OutlineComponentsUtil.checkGetComponentsProviderAvailable()) {
      IComponent iComponent = (IComponent)arguments;
      // Mutates the caller's argument object in place before the search.
      fixUpComponent(iComponent);
      try {
        // Any exception from the lookup, including a runtime one, sends control on to the
        // fallback.
        return OutlineComponentsUtil.findComponent(iComponent);
      } catch(Exception e) {
        log.debug(e.getMessage(), e);
        // just continue and execute fallback
      }
    }

    GetTextAroundCaretFunctionExecutor functionExecutor = new GetTextAroundCaretFunctionExecutor();
    functionExecutor.setDocumentContentExtractorSupplier(() -> documentContentExtractor);
    // Passes null arguments because the caret executor does not use them.
    return functionExecutor.execute(toolId, null);  // Just ignore the arguments.
  }

  @Override
  public ChatFunctionSignature getFunctionSignature() {
    return getSCHComponentDetailsSignature;
  }

  /**
   * For example, type "" and name "null" both become null, while "NULL" or a real name are kept,
   * because the check is case-sensitive. A null value is left as is.
   */
  private void fixUpComponent(IComponent iComponent) {
    String type = iComponent.getType();
    // Reset empty or "null" values so they do not restrict the component search.
    if (type != null && (type.isEmpty() ||type.equals("null")))
    {
      iComponent.setType(null);
    }
    
    String name = iComponent.getName();
    if (name != null && (name.isEmpty() || name.equals("null")))
    {
      iComponent.setName(null);
    }
  }

  @Override
  public ThreadFunctionCallStrategy getFunctionCallsRequestThreadStrategy() {
    return ThreadFunctionCallStrategy.KEEP_ALL_CALLS;
  }
}
