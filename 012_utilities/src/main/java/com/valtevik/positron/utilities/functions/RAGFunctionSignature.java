package com.valtevik.positron.utilities.functions;

/** 
 * This interface is used for marking/identifying LLM functions 
 * which may access project resources in order to obtain RAG information.
 */
public interface RAGFunctionSignature extends ChatFunctionSignature {
  
  /**
   * @return true if the function accesses project resources.
   */
  default boolean accessesProjectResources() {
    // Implementers that do not override this are treated as reading project resources and are
    // gated on the RAG settings.
    return true;
  }
  
  /**
   * Also check if RAG is enabled and thus project resources are accessible.
   */
  @Override
  default boolean isEnabled() {
    // A function that touches project resources needs a helper with RAG enabled for chat and
    // actions. All other functions are always enabled here.
    if (accessesProjectResources()) {
      // Just check rag functions availability
      FunctionsAndRAGHelper projectRAGHelper = FunctionsAndRAGHelperProvider.getProjectRAGHelper();
      if (projectRAGHelper != null) {
        return projectRAGHelper.isRAGEnabledForChatAndActions();
      }
      return false;
    } else {
      return true;
    }
  }
}
