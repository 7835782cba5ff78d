/*
 * Declares the tool that fetches XSLT templates, functions, variables, parameters and keys from
 * the current stylesheet and its includes or imports; it is enabled only when the project helper
 * enables RAG for chat and actions.
 */
package com.valtevik.positron.utilities.functions;

/**
 * The signature of the function that returns the component details for XSLT.
 */
public class GetXSLComponentDetailsSignature implements RAGFunctionSignature {
  
  
  /**
   * Function description for the chat.
   */
  private static final String FUNCTION_DESCRIPTION_FOR_CHAT = 
      "Get additional context information from the current stylesheet document or included/imported stylesheets";
  
  @Override
  public String getName() {
    return "get_xsl_component_details";
  }

  @Override
  public String getDescription() {
    return "Get XSLT components such as: Templates(template), Functions(function), Variables(variable), "
        + "Parameters(parameter) or Keys(key) defined both in the current file and in any imported or "
        + "included stylesheets.";
  }

  @Override
  public Class<?> getParameters() {
    // Unlike the XML Schema and Schematron tools, this one takes IXSLComponent as its argument
    // type.
    return IXSLComponent.class;
  }

  @Override
  public String getUIDecriptionForChatMessage() {
    // The chat label is the only text here kept in a constant; the name and description are inline
    // literals.
    return FUNCTION_DESCRIPTION_FOR_CHAT;
  }
}
