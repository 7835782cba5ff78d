/*
 * Collects every tool executor that Java's ServiceLoader finds, keyed by function name, and ties
 * each one to the document content interactor and context info session held here. Also asks the
 * user whether a blocked project tool call may go on. The interactor and session are handed out as
 * suppliers that read the fields on each call, so the setters still take effect after loading. The
 * dialog is run through the subclass's invokeSynchronously hook.
 */
package com.valtevik.positron.functions;

import com.valtevik.positron.core.interactions.DocumentContentInteractor;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.tools.ContextInfoSession;
import com.valtevik.positron.core.tools.DocumentAccessFunctionExecutor;
import com.valtevik.positron.core.tools.FunctionExecutor;
import com.valtevik.positron.core.tools.IContextInfoInteractorFunctionExecutor;
import com.valtevik.positron.core.tools.RAGDisabledException;
import com.valtevik.positron.core.tools.ToolsExecutorBase;
import com.valtevik.positron.core.tools.WriteDisabledException;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.function.Supplier;

import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Implementation for the Tools executor.
 */
public abstract class ToolsExecutorImpl extends ToolsExecutorBase{
	
	/**
	 * Document Content Interactor
	 */
	private DocumentContentInteractor documentContentExtractor;
	
	/**
	 * Translator
	 */
	private static final Translator TRANSLATOR = Translator.getInstance();
	
	/**
	 * Context Info Interactor
	 */
	private ContextInfoSession contextInfoSession;

	
  /**
   * Check if tool call is forbidden disabled and ask again for access.
   * 
   * @param ex blocked tool call exception
   * 
*/
  protected void checkContinueDisabledToolCall(RAGDisabledException ex) throws RAGDisabledException {
    // Stays false unless the dialog returns 2 or 3, so any other result ends in the rethrow below.
    boolean continueToolCall = false;
    PluginWorkspace pluginWorkspaceAccess = PluginWorkspaceProvider.getPluginWorkspace();
    
    // Dialog message.
    String msg = null;
    
    // A WriteDisabledException gets a two-button dialog. Any other RAGDisabledException gets a
    // third, remembering choice.
    final boolean isWriteError = ex instanceof WriteDisabledException;
    if (isWriteError) {
    	msg = ex.getAskAccessMessage();
    	msg += "\n\n" + TRANSLATOR.getTranslation("Write_access_required");
    	msg += "\n\n" + TRANSLATOR.getTranslation("Project_write_Explanation");
    } else{
    	msg = ex.getAskAccessMessage();
    	msg += "\n\n" + TRANSLATOR.getTranslation("Rag_access_required");
    	msg += "\n\n" + TRANSLATOR.getTranslation("Rag_Explanation");
    	msg += "\n\n" + TRANSLATOR.getTranslation("Preferences_rag_additional_explanation");
    }
    
    final String finalMsg = msg;
	// A one-element array lets the anonymous Runnable store the answer, since captured locals must
	// be effectively final. The switch can read it because the subclass runs the Runnable
	// synchronously.
	final int[] result = new int[] {0};
    invokeSynchronously(new Runnable() {
      
      @Override
      public void run() {
        // The returned ids map to buttons: Allow is 3 and deny is 0 in both dialogs, and Allow and
        // remember is 2, offered only in the RAG dialog.
        result[0] = pluginWorkspaceAccess.showConfirmDialog(
        		isWriteError ? TRANSLATOR.getTranslation("Enable_writing_content_in_project") : TRANSLATOR.getTranslation("Enable_Project_Rag"), 
        		finalMsg,
        		isWriteError ? new String[] {TRANSLATOR.getTranslation("Allow"), TRANSLATOR.getTranslation("deny")}
        		: new String[] {TRANSLATOR.getTranslation("Allow"), TRANSLATOR.getTranslation("Allow_and_remember"), TRANSLATOR.getTranslation("deny")},
        		isWriteError ? new int[] {3, 0} 
        		: new int[] {3, 2, 0});
      }

    });
    
    switch (result[0]) {
    // Only the RAG dialog offers 2. It writes false to the ask-confirmation RAG option before
    // allowing the call.
    case 2:
    	// Allow and do not ask again.
    	pluginWorkspaceAccess.getOptionsStorage().setOption("oxygen.positron.plugin.ask.confirmation.rag", String.valueOf(false));
    	continueToolCall = true;
      break;
    case 3:
      continueToolCall = true;
      break;
    default:
      break;
    }
    
    // The same exception object is rethrown, so the caller sees the original message and type.
    if (!continueToolCall) {
      // Can't continue tool call, rethrow the exception.
      throw ex;
    }
  }

	/**
	 * Invokes a runnable synchronously.
	 * 
	 * @param r                    The runnable.
	 */
	protected abstract void invokeSynchronously(Runnable r);

	protected Map<String, FunctionExecutor> loadToolsExecutors() {
		Map<String, FunctionExecutor> functionExecutors = new HashMap<String, FunctionExecutor>();

		ServiceLoader<FunctionExecutor> serviceLoader = ServiceLoader.load(FunctionExecutor.class);
		
		// Both suppliers return null until the matching setter is called.
		Supplier<DocumentContentInteractor> docExtractorSuplier =  () -> documentContentExtractor;
		
		Supplier<ContextInfoSession> contextInfoSupplier = () -> contextInfoSession;
		
		
		for (FunctionExecutor functionExecutor : serviceLoader) {
			// An executor that implements both interfaces receives both suppliers.
			if (functionExecutor instanceof DocumentAccessFunctionExecutor) {
				((DocumentAccessFunctionExecutor) functionExecutor).setDocumentContentExtractorSupplier(docExtractorSuplier);
			}
			if (functionExecutor instanceof IContextInfoInteractorFunctionExecutor) {
				((IContextInfoInteractorFunctionExecutor) functionExecutor).setContextInfoSessionSupplier(contextInfoSupplier);
			}
			// If two executors share a function name, the one iterated later replaces the earlier
			// in the map.
			functionExecutors.put(functionExecutor.getFunctionSignature().getName(), functionExecutor);
		}
		
		return functionExecutors;
	}

	public void setDocumentContentExtractor(DocumentContentInteractor documentContentExtractor) {
		this.documentContentExtractor = documentContentExtractor;
		
	}

	/**
	 * Set the context info interactor abstraction.
	 * 
	 * @param currentContextInfoProducerFacade Context info interactor abstraction.
	 */
	public void setCurrentContextInfoSession(ContextInfoSession currentContextInfoProducerFacade) {
	  this.contextInfoSession = currentContextInfoProducerFacade;
	}

}
