/*
 * Resolves a component, described by type and name, with the outline components utility when a
 * provider is available, after normalising placeholder values. If no provider exists or the lookup
 * fails for any reason, it delegates to a text-around-caret executor that shares this executor's
 * document content extractor. The caller therefore gets either the component details or nearby
 * editor text. All calls are kept, since the thread strategy is KEEP_ALL_CALLS.
 */
package com.valtevik.positron.core.tools;

import com.valtevik.positron.core.interactions.DocumentContentInteractor;
import com.valtevik.positron.core.tools.thread.strategy.ThreadFunctionCallStrategy;
import com.valtevik.positron.core.util.OutlineComponentsUtil;
import com.valtevik.positron.utilities.functions.ChatFunctionSignature;
import com.valtevik.positron.utilities.functions.GetXSDComponentDetailsSignature;
import com.valtevik.positron.utilities.functions.IComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes the getXSDComponentDetails function.
 */
public class GetXSDComponentDetailsExecutor extends DocumentAccessFunctionExecutor {
  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(GetXSDComponentDetailsExecutor.class);
  /**
   * The definition of the getXSDComponentDetails function.
   */
  private GetXSDComponentDetailsSignature getXSDComponentDetailsSignature = new GetXSDComponentDetailsSignature();

  @Override
  public Object execute(String toolId, Object arguments) {
    // Fetched once and captured by the fallback's supplier. When it is null the error is only
    // logged and execution continues.
    DocumentContentInteractor documentContentExtractor = getDocumentContentExtractor();
    if (documentContentExtractor == null) {
      log.error("DocumentContentExtractor is not available");
    }

    if (OutlineComponentsUtil.checkGetComponentsProviderAvailable()) {
      IComponent iComponent = (IComponent)arguments;
      // Clears placeholder fields on the argument object itself before it is used as the search
      // key.
      fixUpComponent(iComponent);
      try {
        return OutlineComponentsUtil.findComponent(iComponent);
      }catch (Exception e) {
        // Failure is logged only at debug level, because the fallback below still returns an
        // answer.
        log.debug(e.getMessage(), e);
      }
    }

    GetTextAroundCaretFunctionExecutor functionExecutor = new GetTextAroundCaretFunctionExecutor();
    functionExecutor.setDocumentContentExtractorSupplier(() -> documentContentExtractor);
    // The caret executor ignores its arguments, so null is passed.
    return functionExecutor.execute(toolId, null); // Just ignore the arguments.
  }

  @Override
  public ChatFunctionSignature getFunctionSignature() {
    return getXSDComponentDetailsSignature;
  }

  /**
   * Example: type "null" becomes null, name "" becomes null, and any other non-null string,
   * including "Null", is kept.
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
