/*
 * Declares the chat function that writes content to a URL, creating or overwriting the resource,
 * with its arguments described by SaveDocumentProperties. It implements WriteFunctionSignature and
 * inherits that interface's enablement check, so it is offered only when the project helper exists
 * and allows writes from chat and actions.
 */
package com.valtevik.positron.utilities.functions;

import com.valtevik.positron.utilities.functions.parameters.SaveDocumentProperties;

/**
 * The signature for the function to create or overwrite a resource with the given content.
 */
public class SaveDocumentFunctionSignature implements WriteFunctionSignature {

  @Override
  public String getName() {
    return "save_document";
  }

  @Override
  public String getDescription() {
    return "Saves a document/topic at a designated URL with a specified content. "
        + "Must be invoked only when instructed. "
        + "You can also use it to modify and overwrite the current document or topic. "
        + "When the validation is enabled, if there are errors, you should try a couple of times to fix them. "
        + "If, after a couple of tries, you still have errors, leave it like that and inform the user he has to fix them himself.";
  }

  @Override
  public String getUIDecriptionForChatMessage() {
    return "Write resource";
  }
  
  @Override
  public Class<?> getParameters() {
    return SaveDocumentProperties.class;
  }
}
