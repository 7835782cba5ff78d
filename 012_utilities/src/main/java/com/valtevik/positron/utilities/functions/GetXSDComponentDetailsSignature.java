/*
 * Declares the tool that fetches XML Schema components used in the given code, from the current
 * file and its imported or included files; it is enabled only when the project helper enables RAG
 * for chat and actions.
 */
package com.valtevik.positron.utilities.functions;

/**
 * The signature of the function that returns the component details for XML Schema.
 */
public class GetXSDComponentDetailsSignature implements RAGFunctionSignature {
	
	@Override
  public String getName() {
		return "get_xsd_component_details";
	}

	@Override
  public String getDescription() {
		return "Get XML Schema components such as simpleTypes, elements, annotations, complexTypes, attributes, groupes that are used in the code given "
		    + "defined both in the current file and in any imported or included stylesheets.";
	}

	@Override
  public Class<?> getParameters() {
		// Uses the same IComponent argument type as the Schematron tool.
		return IComponent.class;
	}

	@Override
  public String getUIDecriptionForChatMessage() {
		return "Get additional XML Schema info from the current document or included documents";
	}
  
}
