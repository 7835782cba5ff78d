package com.valtevik.positron.plugin.functions;

import com.valtevik.positron.core.interactions.DocumentContentInteractor;
import com.valtevik.positron.core.tools.DocumentAccessFunctionExecutor;
import com.valtevik.positron.core.tools.FunctionExecutor;
import com.valtevik.positron.core.tools.GetContentForDocumentURLFunctionExecutor;
import com.valtevik.positron.core.tools.GetCurrentDocumentMarkedUpFunctionExecutor;
import com.valtevik.positron.core.tools.GetCurrentDocumentPlainTextFunctionExecutor;
import com.valtevik.positron.core.tools.GetRelatedProjectContentFunctionExecutor;
import com.valtevik.positron.core.tools.GetRelatedProjectResourcesOverviewFunctionExecutor;
import com.valtevik.positron.core.tools.GetTextAroundCaretFunctionExecutor;
import com.valtevik.positron.core.tools.GetXSLComponentDetailsExecutor;
import com.valtevik.positron.core.tools.ToolsExecutorBase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tools executor.
 */
public class WebToolsExecutor extends ToolsExecutorBase {

  /**
   * The extractor of the document the tools run on, read by the document tools when they run.
   */
  private DocumentContentInteractor documentContentExtractor;
  
  /**
   * Load the tools that will be used throughout the flow in the Web Author context.
   * 
   * @return The tools, by function name.
   */
  protected Map<String, FunctionExecutor> loadToolsExecutors() {
    // Mirrors WebFunctionSignaturesRepository: one executor per signature, in the same order. Keep
    // both lists in step when adding or removing a tool.
    List<FunctionExecutor> functionExecutors = new ArrayList<>();
    functionExecutors.add(new GetCurrentDocumentMarkedUpFunctionExecutor());
    functionExecutors.add(new GetCurrentDocumentPlainTextFunctionExecutor());
    functionExecutors.add(new GetTextAroundCaretFunctionExecutor());
    functionExecutors.add(new GetRelatedProjectContentFunctionExecutor());
    functionExecutors.add(new GetRelatedProjectResourcesOverviewFunctionExecutor());
    functionExecutors.add(new GetContentForDocumentURLFunctionExecutor());
    functionExecutors.add(new GetXSLComponentDetailsExecutor());
    // Keyed by function name; the document tools read the extractor set for the current call.
    Map<String, FunctionExecutor> executors = new LinkedHashMap<>();
    for (FunctionExecutor functionExecutor : functionExecutors) {
      if (functionExecutor instanceof DocumentAccessFunctionExecutor) {
        ((DocumentAccessFunctionExecutor) functionExecutor).setDocumentContentExtractorSupplier(() -> documentContentExtractor);
      }
      executors.put(functionExecutor.getFunctionSignature().getName(), functionExecutor);
    }
    return executors;
  }
  
  /**
   * Sets the extractor of the document the tools run on.
   * 
   * @param documentContentExtractor The document content extractor.
   */
  public void setDocumentContentExtractor(DocumentContentInteractor documentContentExtractor) {
    this.documentContentExtractor = documentContentExtractor;
  }
}
