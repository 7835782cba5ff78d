/*
 * Exposes an XPath extension function named verify-content that takes exactly two strings, an
 * instruction and the content to check, and returns a single boolean. Each call passes both
 * strings, together with the action details the base class looked up by this name, to the shared
 * static executor. That executor must be set through setOpenAiFunctionExecutor before any call is
 * evaluated.
 */
package com.valtevik.positron.core.positron.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.SequenceType;

/**
 * Implement the verification of the given document by OpenAI.
 * 
 */
public class OpenAIVerifyContentFunction extends OpenAIFunctionBase {

  /**
   * This is also the id matched against the completion functions JSON to find this function's
   * details.
   */
  public static final String FUNCTION_NAME = "verify-content";

  /**
   * Constructor.
   */
  public OpenAIVerifyContentFunction() {
    super(FUNCTION_NAME);
  }

  @Override
  public SequenceType[] getArgumentTypes() {
    return new SequenceType[] { SequenceType.SINGLE_STRING, SequenceType.SINGLE_STRING };
  }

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

  @Override
  public ExtensionFunctionCall makeCallExpression() {
    return new ExtensionFunctionCall() {
      @Override
      public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // Argument order matters: the first is the instruction and the second the content, and an
        // empty instruction makes the executor return false without sending a request.
        String aiInstruction = arguments[0].head().getStringValue();
        String contentToVerify = arguments[1].head().getStringValue() + "";

        // Call the OpenAI model and get a suggestion.
        boolean isContentCorrect = openAiFunctionExecutor.checkContentWithOpenAI(
            details,
            contentToVerify,
            aiInstruction);
        
        // The executor returns true only when the reply, cut at its first dot, reads "true"
        // ignoring case, so "True." gives true and "Yes." gives false.
        return BooleanValue.get(isContentCorrect);
      }
    };
  }
}
