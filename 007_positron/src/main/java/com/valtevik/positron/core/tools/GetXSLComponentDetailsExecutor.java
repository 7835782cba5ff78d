/*
 * Resolves a template-like component described by type, name, match and mode with the outline
 * components utility, first clearing placeholder values so they do not narrow the search. When no
 * provider is available or the lookup throws, it falls back to a text-around-caret executor whose
 * extractor supplier asks this executor for its extractor. Unlike its siblings it does not check
 * the extractor up front. All calls are kept under KEEP_ALL_CALLS.
 */
package com.valtevik.positron.core.tools;

import com.valtevik.positron.core.tools.thread.strategy.ThreadFunctionCallStrategy;
import com.valtevik.positron.core.util.OutlineComponentsUtil;
import com.valtevik.positron.utilities.functions.ChatFunctionSignature;
import com.valtevik.positron.utilities.functions.GetXSLComponentDetailsSignature;
import com.valtevik.positron.utilities.functions.IXSLComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes the getXSLComponentDetails function.
 */
public class GetXSLComponentDetailsExecutor extends DocumentAccessFunctionExecutor {
  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(GetXSLComponentDetailsExecutor.class);
  /**
   * The definition of the getXSLComponentDetails function.
   */
  private GetXSLComponentDetailsSignature getXSLComponentDetailsSignature = new GetXSLComponentDetailsSignature();

  @Override
  public Object execute(String toolId, Object arguments) {
    
    if (OutlineComponentsUtil.checkGetComponentsProviderAvailable()) {
      IXSLComponent ixslComponent = (IXSLComponent) arguments;
      // Mutates the argument object in place; all four fields may be cleared.
      fixUpComponent(ixslComponent);
      try {
        return OutlineComponentsUtil.findComponent(ixslComponent);
      }catch (Exception e) {
        // Any failure falls through to the caret-text fallback, logged only at debug level.
        log.debug(e.getMessage(), e);
      }
    }
    
    GetTextAroundCaretFunctionExecutor functionExecutor = new GetTextAroundCaretFunctionExecutor();
    // The supplier queries this executor's extractor each time the fallback asks, instead of
    // capturing one instance up front.
    functionExecutor.setDocumentContentExtractorSupplier(() -> getDocumentContentExtractor());
    return functionExecutor.execute(toolId, null); // ignore the arguments
  }

  @Override
  public ChatFunctionSignature getFunctionSignature() {
    return getXSLComponentDetailsSignature;
  }

  /**
   * Clears empty and "null" strings in each of the four fields, so a cleared field does not
   * restrict the lookup.
   */
  private void fixUpComponent(IXSLComponent ixslComponent) {
    String type = ixslComponent.getType();
    // Reset empty or "null" values so they do not restrict the component search.
    if (type != null && (type.isEmpty() ||type.equals("null")))
    {
      ixslComponent.setType(null);
    }

    String name = ixslComponent.getName();
    if (name != null && (name.isEmpty() || name.equals("null")))
    {
      ixslComponent.setName(null);
    }

    String match = ixslComponent.getMatch();
    // "*" is also cleared for match only, so a match-everything pattern does not restrict the
    // lookup. For example, match "*" becomes null while match "/" is kept.
    if (match != null && (match.isEmpty() || match.equals("null") || match.equals("*")))
    {
      ixslComponent.setMatch(null);
    }

    String mode = ixslComponent.getMode();
    if (mode != null && (mode.isEmpty() || mode.equals("null")))
    {
      ixslComponent.setMode(null);
    }
  }

  @Override
  public ThreadFunctionCallStrategy getFunctionCallsRequestThreadStrategy() {
    return ThreadFunctionCallStrategy.KEEP_ALL_CALLS;
  }
}
