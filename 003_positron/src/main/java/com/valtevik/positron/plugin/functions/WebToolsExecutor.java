package com.valtevik.positron.plugin.functions;

import com.valtevik.positron.core.tools.FunctionExecutor;
import com.valtevik.positron.core.tools.GetContentForDocumentIDFunctionExecutor;
import com.valtevik.positron.core.tools.GetCurrentDocumentMarkedUpFunctionExecutor;
import com.valtevik.positron.core.tools.GetCurrentDocumentPlainTextFunctionExecutor;
import com.valtevik.positron.core.tools.GetRelatedProjectContentFunctionExecutor;
import com.valtevik.positron.core.tools.GetRelatedProjectResourcesOverviewFunctionExecutor;
import com.valtevik.positron.core.tools.GetTextAroundCaretFunctionExecutor;
import com.valtevik.positron.core.tools.GetXSLComponentDetailsExecutor;
import com.valtevik.positron.core.tools.ToolsExecutorBase;
import com.valtevik.positron.utilities.functions.FunctionSignaturesRepositoryBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Tools executor.
 */
public class WebToolsExecutor extends ToolsExecutorBase {
  
  /**
   * Load the tools that will be used throughout the flow in the Web Author context.
   * 
   * @return The list of tools.
   */
  protected  List<FunctionExecutor> loadToolsExecutors() {
    // Mirrors WebFunctionSignaturesRepository: one executor per signature, in the same order. Keep
    // both lists in step when adding or removing a tool.
    List<FunctionExecutor> functionExecutors = new ArrayList<>();
    functionExecutors.add(new GetCurrentDocumentMarkedUpFunctionExecutor());
    functionExecutors.add(new GetCurrentDocumentPlainTextFunctionExecutor());
    functionExecutors.add(new GetTextAroundCaretFunctionExecutor());
    functionExecutors.add(new GetRelatedProjectContentFunctionExecutor());
    functionExecutors.add(new GetRelatedProjectResourcesOverviewFunctionExecutor());
    functionExecutors.add(new GetContentForDocumentIDFunctionExecutor());
    functionExecutors.add(new GetXSLComponentDetailsExecutor());
    return functionExecutors;
  };
  
  @Override
  protected FunctionSignaturesRepositoryBase getFunctionSignaturesRepository() {
    // Returns a new repository on each call. It is separate from the static instance held by
    // AICompletionProviderFactory.
    return new WebFunctionSignaturesRepository();
  }
}
