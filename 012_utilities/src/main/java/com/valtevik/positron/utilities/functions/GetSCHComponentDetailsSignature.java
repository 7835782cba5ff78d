/*
 * Declares the tool that fetches Schematron components used in the given code from the current
 * file and files it includes or imports; it is enabled only when RAG is enabled for chat and
 * actions on the project helper.
 */
package com.valtevik.positron.utilities.functions;

/**
 * The signature of the function that returns the component details for Schematron.
 */
public class GetSCHComponentDetailsSignature implements RAGFunctionSignature {
	
	@Override
  public String getName() {
		return "get_sch_component_details";
	}

	@Override
  public String getDescription() {
		return "Get Schematron components such as: pattern, title, phase, diagnostics that are used in the code given "
		    + "defined both in the current file and in any imported or included stylesheets.";
	}

	@Override
  public Class<?> getParameters() {
		// Shares the IComponent argument type with the XML Schema component tool.
		return IComponent.class;
	}

	@Override
  public String getUIDecriptionForChatMessage() {
		return "Get additional Schematron components info from the current document or included documents";
	}
  
}
