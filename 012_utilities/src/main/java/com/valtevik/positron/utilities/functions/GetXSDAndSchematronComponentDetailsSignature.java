/*
 * Holds fixed values that describe one function: its name, what the function gets (XML Schema and
 * Schematron components from the current and included documents), its parameter type and a short
 * label for chat messages.
 */
package com.valtevik.positron.utilities.functions;

public class GetXSDAndSchematronComponentDetailsSignature implements RAGFunctionSignature {

  @Override
  public String getName() {
    return "get_xsd_and_schematron_component_details";
  }

  @Override
  public String getDescription() {
    return "Get XML Schema components such as simpleTypes, elements, notations, complexTypes, attributes, groupes, or Schematron components such as: pattern, title, phase, diagnostics that are used in the code"
        + " given defined both in the current file and in any imported or included stylesheets.";
  }

  @Override
  public Class<?> getParameters() {
    // Returns the IComponent class itself, not an instance of it.
    return IComponent.class;
  }
  
  @Override
  public String getUIDecriptionForChatMessage() {
    return "Get additional XML Schema or Schematron components info from the current document or included documents";
  }
}
