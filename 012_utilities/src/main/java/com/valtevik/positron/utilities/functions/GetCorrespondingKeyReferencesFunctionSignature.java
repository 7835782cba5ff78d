/*
 * Declares the tool that maps product names to DITA key references, with a ProductNames argument;
 * like other project-accessing signatures, it is offered only when the project RAG helper exists
 * and enables RAG for chat and actions.
 */
package com.valtevik.positron.utilities.functions;

/**
 * Get corresponding key references function signature.
 */
public class GetCorrespondingKeyReferencesFunctionSignature implements RAGFunctionSignature {
  
  @Override
  public String getName() {
    // The tool is identified by this string, not the class name, so changing it changes what
    // callers and name lookups must use.
    return "get_corresponding_dita_keyrefs";
  }
  
  @Override
  public String getDescription() {
    return "Retrieve a mapping as a JSON object between product names and DITA XML key references "
        + "(eg: <ph keyref='myProduct'/> which perfectly matches the given product name.";
  }
  
  @Override
  public Class<?> getParameters() {
    // The argument object carries a required list of product names.
    return ProductNames.class;
  }

  @Override
  public String getUIDecriptionForChatMessage() {
    return "Search for DITA key references corresponding to product names";
  }
}
