/*
 * Adapts the shared tools executor to Eclipse. Code passed to invokeSynchronously runs on the SWT
 * display thread, and the inherited set of function executors is trimmed and adjusted to what the
 * Eclipse plugin supports.
 */
package com.valtevik.positron.eclipse.functions;

import com.valtevik.positron.core.tools.FunctionExecutor;
import com.valtevik.positron.eclipse.tools.AddToDitaMapStructureFunctionExecutor;
import com.valtevik.positron.functions.ToolsExecutorImpl;
import com.valtevik.positron.utilities.functions.AddToDitaMapStructureFunctionSignature;
import com.valtevik.positron.utilities.functions.FindSimilarReusableComponentsFunctionSignature;
import com.valtevik.positron.utilities.functions.GetCorrespondingKeyReferencesFunctionSignature;
import com.valtevik.positron.utilities.functions.GetRelatedProjectResourcesOverviewFunctionSignature;
import com.valtevik.positron.utilities.functions.ResolveReferenceFunctionSignature;

import java.util.Map;

import org.eclipse.swt.widgets.Display;

public class ECToolsExecutor extends ToolsExecutorImpl {
  
  protected void invokeSynchronously(Runnable r) {
    // syncExec blocks the calling thread until the display thread has run the runnable.
    Display.getDefault().syncExec(r);
  }
  
  @Override
  protected Map<String, FunctionExecutor> loadToolsExecutors() {
    // The inherited map is keyed by function name, so names taken from the signature classes
    // choose which entries to replace or drop.
    Map<String, FunctionExecutor> toolsExecutors = super.loadToolsExecutors();

    // Replace the DITA map structure function with the Eclipse specific executor.
    String addToToc = new AddToDitaMapStructureFunctionSignature().getName();
    toolsExecutors.remove(addToToc);
    toolsExecutors.put(addToToc, new AddToDitaMapStructureFunctionExecutor());
    
    // Not supported in Eclipse.
    toolsExecutors.remove(new FindSimilarReusableComponentsFunctionSignature().getName());
    toolsExecutors.remove(new GetCorrespondingKeyReferencesFunctionSignature().getName());
    toolsExecutors.remove(new GetRelatedProjectResourcesOverviewFunctionSignature().getName());
    // After these removals, the returned map holds no executor for these four functions.
    toolsExecutors.remove(new ResolveReferenceFunctionSignature().getName());
    
    return toolsExecutors;
  }   
}
