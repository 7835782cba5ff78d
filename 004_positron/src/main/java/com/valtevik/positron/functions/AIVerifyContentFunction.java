/*
 * Exposes ai:verify-content, an XPath extension function that asks the shared executor whether
 * content meets an instruction and returns an xs:boolean. The arguments split the same way as for
 * the transform function: instruction first, content last, history in between. checkContentWithAI
 * turns the executor's text answer into the boolean.
 */
package com.valtevik.positron.functions;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.SequenceType;

public class AIVerifyContentFunction extends AIFunctionBase {
  
  public static final String FUNCTION_NAME = "verify-content";

  public AIVerifyContentFunction() {
    super(FUNCTION_NAME);
  }

  @Override
  public net.sf.saxon.value.SequenceType[] getArgumentTypes() {
    return new SequenceType[] {
        SequenceType.SINGLE_STRING,
        SequenceType.SINGLE_STRING,
    };
  }
  
  @Override
  public int getMaximumNumberOfArguments() {
    return 20;
  }
  
  @Override
  public int getMinimumNumberOfArguments() {
    return 2;
  }

  @Override
  public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
    return SequenceType.SINGLE_BOOLEAN;
  }

  @Override
  public ExtensionFunctionCall makeCallExpression() {
    return new ExtensionFunctionCall() {
      @Override
      public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // The AI instruction
        String aiInstruction = arguments[0].head().getStringValue();
        // The content to verify
        String contentToVerify = arguments[arguments.length - 1].head().getStringValue();
        // The history context
        String[] historyContext = new String[arguments.length - 2];
        // Fills history from arguments 1 through length-2, so a two-argument call passes an empty
        // array.
        for (int i = 1; i < arguments.length - 1; i++) {
          historyContext[i - 1] = arguments[i].head().getStringValue();
        }
        
        // Use the AI to verify the content
        boolean isContentCorrect = checkContentWithAI(context, aiInstruction, contentToVerify, historyContext);
        
        return BooleanValue.get(isContentCorrect);
      }

    };
  }

  public boolean checkContentWithAI(XPathContext context, String aiInstruction, String content, String... historyContext) throws XPathException {
    // With no instruction there is nothing to check against, so the result is false and the
    // executor is not called.
    if (aiInstruction.isEmpty()) {
      return false;
    }

    boolean toReturn = false;
    
    Map<String, String> parameters = new HashMap<>();
    parameters.put("aiInstruction", aiInstruction);

    // This is the boolean result. We need to check the first part.
    String suggestion = aiFunctionExecutor.executeAIAction(context, FUNCTION_NAME, parameters, content, historyContext);

    // Only the text before the first dot is parsed, and Boolean.valueOf accepts just "true" in any
    // letter case. "True. It reads well." gives true, while "Yes.", " true." or "true, fine" give
    // false. A null answer also leaves the result false.
    if (suggestion != null) {
      int dotIdx = suggestion.indexOf('.');
      if (dotIdx != -1) {
        suggestion = suggestion.substring(0, dotIdx);
      }
      toReturn = Boolean.valueOf(suggestion);
    }

    return toReturn;
  }
}
