package com.valtevik.positron.core.tools;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.utilities.functions.RAGException;

/**
 * Maps RAG failures to function execution exceptions shown to the user.
 */
public class RAGFunctionExecutorUtil {

  /**
   * Private constructor for preventing the instantiation of this utility class.
   */
  private RAGFunctionExecutorUtil() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * Translate the RAG exception, to a corresponding exception that
   * will be displayed to the user.
   * 
   * @param ex Thrown exception.
   * 
   * @return Thrown exception translated to a user's friendly one.
   */
  public static CannotExecuteFunctionException translateProjectRAGException(RAGException ex) {
    // A RAGException with a null message would throw NullPointerException on the contains check.
    String message = ex.getMessage();
    // Index structure corruption.
    if(message.contains("no index structure")) {
      // A substring match replaces the whole raw message with the translated explanation.
      message = Translator.getInstance().getTranslation("Invalid_Project_Search_Index_Info");
    }

    CannotExecuteFunctionException cannotExecuteFunctionException = new CannotExecuteFunctionException(message);
    // Indicates that the function cannot be called again
    cannotExecuteFunctionException.setFatal(true);
    return cannotExecuteFunctionException;
  }

}
