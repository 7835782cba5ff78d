/*
 * Declares the tool that returns the table-of-contents structure around a topic in a DITA map,
 * with its ancestors and descendants down to a configurable depth; it takes
 * ExtractDitamapContextParams and is enabled only when the project RAG helper exists and enables
 * RAG for chat and actions.
 */
package com.valtevik.positron.utilities.functions;

import com.valtevik.positron.utilities.functions.parameters.ExtractDitamapContextParams;

/**
 * The signature of the function that returns the parent ditamap and related structure.
 */
public class GetDitaMapStructureContextFunctionSignature implements RAGFunctionSignature {

	@Override
   public String getName() {
		return "get_topic_context_in_toc";
	}

	@Override
   public String getDescription() {
		// The fallback promised here, returning the tree from the map root when no topic is known,
		// is behaviour the model relies on, so the implementation must keep it.
		return "Returns the hierarchical structure of the table of contents in which the "
				+ "selected topic is referenced, including its ancestors (parent, uncles, siblings) and descendants "
				+ "(children and beyond), with a configurable maximum depth for descendants. "
				+ "If no current selected topic is provided or can be determined, the table of contents "
				+ "starting from the root of the DITA Map is returned.";
	}

	@Override
   public String getUIDecriptionForChatMessage() {
		return "Get DITA map context";
	}
	
	/**
	 * The argument class carries the topic selection and the maximum descendant depth.
	 */
	@Override
   public Class<?> getParameters() {
		return ExtractDitamapContextParams.class;
	}
}
