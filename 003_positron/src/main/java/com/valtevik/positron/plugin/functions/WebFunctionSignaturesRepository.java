/*
 * Supplies the fixed set of function signatures offered in the Web Author context by overriding
 * the base repository's loader. Each call builds a new list of seven signature objects.
 * AICompletionProviderFactory keeps one static instance of this repository and sets it on every
 * Web completion provider it creates.
 */
package com.valtevik.positron.plugin.functions;

import com.valtevik.positron.utilities.functions.ChatFunctionSignature;
import com.valtevik.positron.utilities.functions.FunctionSignaturesRepositoryBase;
import com.valtevik.positron.utilities.functions.GetContentForDocumentURLFunctionSignature;
import com.valtevik.positron.utilities.functions.GetCurrentDocumentMarkedUpFunctionSignature;
import com.valtevik.positron.utilities.functions.GetCurrentDocumentPlainTextFunctionSignature;
import com.valtevik.positron.utilities.functions.GetRelatedProjectContentFunctionSignature;
import com.valtevik.positron.utilities.functions.GetRelatedProjectResourcesOverviewFunctionSignature;
import com.valtevik.positron.utilities.functions.GetTextAroundCaretFunctionSignature;
import com.valtevik.positron.utilities.functions.GetXSLComponentDetailsSignature;

import java.util.ArrayList;
import java.util.List;

/**
 * Repository for function signatures that are used in the Web Author context.
 */
public class WebFunctionSignaturesRepository extends FunctionSignaturesRepositoryBase {

  /**
   * Load function signatures.
   * 
   * @return The function signatures.
   */
  @Override
  protected List<ChatFunctionSignature> loadFunctionSignatures() {
    // A new mutable list is built on each call, so separate loads never share one list.
    List<ChatFunctionSignature> functions = new ArrayList<>();
    
    // These seven entries line up one-to-one, in the same order, with the executors that
    // WebToolsExecutor.loadToolsExecutors registers.
    functions.add(new GetCurrentDocumentMarkedUpFunctionSignature());
    functions.add(new GetCurrentDocumentPlainTextFunctionSignature());
    functions.add(new GetTextAroundCaretFunctionSignature());
    functions.add(new GetRelatedProjectContentFunctionSignature());
    functions.add(new GetRelatedProjectResourcesOverviewFunctionSignature());
    functions.add(new GetContentForDocumentURLFunctionSignature());
    functions.add(new GetXSLComponentDetailsSignature());
    return functions;
  }
}
