package com.valtevik.positron.core.positron.functions;

import com.valtevik.positron.core.Completion;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.SequenceType;

/**
 * ai:verify-content(instruction, content) returns a boolean that says whether the AI judged the
 * content to satisfy the instruction.
 */
public class AIVerifyContentFunction extends AIFunctionBase {

  public static final String FUNCTION_NAME = "verify-content";
  
  public AIVerifyContentFunction() {
    super(FUNCTION_NAME);
  }

  @Override
  public SequenceType[] getArgumentTypes() {
    return new SequenceType[] {SequenceType.SINGLE_STRING, SequenceType.SINGLE_STRING};
  }

  /**
   * Returns the maximum number of arguments allowed for this function.
   */
  @Override
  public int getMaximumNumberOfArguments() {
    return 2;
  }
  
  @Override
  public int getMinimumNumberOfArguments() {
    return 2;
  }
  
  @Override
  public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
    return SequenceType.SINGLE_BOOLEAN;
  }

  /**
   * This method must be implemented in all subclasses. The effect is to return an
     * instance of the ExtensionFunctionCall class which is used to invoke the
     * function.
     *
     * @return an ExtensionFunctionCall object, in effect a compiled representation
     * of the function call, which can be called once at run time to
     * return the function result.
   */
  @Override
  public ExtensionFunctionCall makeCallExpression() {
    return new ExtensionFunctionCall() {


      /* (non-Javadoc)
       * @see net.sf.saxon.lib.ExtensionFunctionCall#call(net.sf.saxon.expr.XPathContext, net.sf.saxon.om.Sequence[])
       */
      public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // The XPath argument order is instruction then content, which is the reverse of
        // checkContentWithAI's parameters.
        final String aiInstruction = arguments[0].head().getStringValue();
        final String contentToVerify = arguments[1].head().getStringValue();
        
        boolean isContentCorrect = checkContentWithAI(contentToVerify, aiInstruction);

        return BooleanValue.get(isContentCorrect);
      }
    };
  }
  
  /**
   * Checks if the given content has the correct answer with the given AI instruction.
   * 
   * @param content The content to be verified.
   * @param aiInstruction The AI instruction.
   * @return the result of the AI Action.
   * 
   * @throws XPathException If the verification fails.
   */
  public boolean checkContentWithAI(final String content, final String aiInstruction) throws XPathException {
    // An empty instruction yields false without contacting the AI.
    if(aiInstruction.isEmpty()) {
      return false;
    }

    // Execute the AI action
    boolean toReturn = false;
    Completion suggestion = aiFunctionExecutor.executeAIAction(FUNCTION_NAME, aiInstruction, content);
    if (suggestion != null) {
      String response = suggestion.toString();
      // The reply is cut at its first dot, e.g. "True. The text matches." becomes "True".
      // Boolean.valueOf ignores case but needs an exact match, so "Yes", leading spaces or a null
      // suggestion all give false.
      int dotIdx = response.indexOf('.');
      if(dotIdx != -1) {
        response = response.substring(0, dotIdx);
      }
      toReturn = Boolean.valueOf(response);
    } 
    return toReturn;
  }
}
