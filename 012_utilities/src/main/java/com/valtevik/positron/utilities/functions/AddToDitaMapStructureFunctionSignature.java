package com.valtevik.positron.utilities.functions;

import com.valtevik.positron.utilities.functions.parameters.AddToTocProperties;

/**
 * Function signature for adding a topic or a subtree (eg a chapter or an appendix) to a DITA Map structure.
 * 
 */
public class AddToDitaMapStructureFunctionSignature implements WriteFunctionSignature {

  /**
   * ExternalChatFunctionSignature.isEnabled gates a function with this name on the write option.
   */
  @Override
  public String getName() {
    return "add_to_toc";
  }

  @Override
  public String getDescription() {
    return "Add inside a DITA Map at a specified location a reference to a target resource.";
  }

  @Override
  public String getUIDecriptionForChatMessage() {
    return "Add reference in DITA map";
  }

  /**
   * toDto generates the JSON schema sent for this function from AddToTocProperties.
   */
  @Override
  public Class<?> getParameters() {
    return AddToTocProperties.class;
  }

}
