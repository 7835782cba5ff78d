/*
 * Exposes the XPath extension function ai:transform-content, which sends an instruction, optional
 * history strings and some content to the shared executor held in AIFunctionBase and returns the
 * rewritten text. The call expression splits the Saxon arguments into instruction, history and
 * content. transformContentWithOpenAI then decides whether the executor is called at all. The
 * static executor must be set through setOpenAiFunctionExecutor before a call with a non-empty
 * instruction.
 */
package com.valtevik.positron.functions;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

public class AITransformContentFunction extends AIFunctionBase {
  
  public static final String FUNCTION_NAME = "transform-content";

  public AITransformContentFunction() {
    super(FUNCTION_NAME);
  }
  
  @Override
  public int getMinimumNumberOfArguments() {
    return 2;
  }
  
  @Override
  public int getMaximumNumberOfArguments() {
    // The first argument is the instruction and the last is the content. Anything between them
    // becomes history, so with twenty arguments that is up to eighteen strings.
    return 20;
  }
  
  @Override
  public net.sf.saxon.value.SequenceType[] getArgumentTypes() {
    return new SequenceType[] { SequenceType.SINGLE_STRING, SequenceType.SINGLE_STRING };
  }
  
  @Override
  public net.sf.saxon.value.SequenceType getResultType(net.sf.saxon.value.SequenceType[] suppliedArgumentTypes) {
    return SequenceType.SINGLE_STRING;
  }
  
  @Override
  public ExtensionFunctionCall makeCallExpression() {
    return new ExtensionFunctionCall() {
      @Override
      public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // The AI instruction
        String aiInstruction = arguments[0].head().getStringValue();
        // The content to transform
        String contentToTransform = arguments[arguments.length - 1].head().getStringValue();
        // The history context
        String[] historyContext = new String[arguments.length - 2];
        // Copies the middle arguments in order: for ("Fix", "h1", "h2", "text") the history is
        // ["h1", "h2"]. With only two arguments the array is empty and the loop does not run.
        for (int i = 1; i < arguments.length - 1; i++) {
          historyContext[i - 1] = arguments[i].head().getStringValue();
        }
        
        // Use the AI to transform the content
        String correctContent = transformContentWithOpenAI(context, aiInstruction, contentToTransform, historyContext);
        
        return StringValue.makeStringValue(correctContent);
      }
    };
  }

  private String transformContentWithOpenAI(XPathContext context, String aiInstruction, String content, String... historyContext) throws XPathException {
    
    // An empty instruction skips the executor and returns the content unchanged.
    if (aiInstruction.isEmpty()) {
      return content;
    }
    
    Map<String, String> parameters = new HashMap<>();
    parameters.put("aiInstruction", aiInstruction);

    // The AI returned content, the answer
    String suggestion = aiFunctionExecutor.executeAIAction(context, FUNCTION_NAME, parameters, content, historyContext);
    
    // A null answer from the executor falls back to the original content, so the function still
    // yields a single string.
    return suggestion != null ? suggestion : content;
  }

}
