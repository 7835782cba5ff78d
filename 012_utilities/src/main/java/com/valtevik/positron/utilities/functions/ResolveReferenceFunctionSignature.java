/*
 * Declares the tool that resolves DITA keyref, conkeyref and conref references to their
 * replacement content, taking an XMLElement argument; it is enabled only when the project helper
 * enables RAG for chat and actions.
 */
package com.valtevik.positron.utilities.functions;

/**
 * Resolve references function signature.
 */
public class ResolveReferenceFunctionSignature implements RAGFunctionSignature {
	@Override
  public String getName() {
		return "resolve_dita_key_or_content_reference";
	}

	@Override
  public String getDescription() {
		// The model is told to call this for every element with one of these attributes and to use
		// the result only as background, without expanding the reference in the content.
		return "Resolves a DITA XML key reference (e.g., <ph keyref=\"abc\"/>), a content key reference (e.g., <uicontrol conkeyref=\"abc\"/>), or a content reference (e.g., <uicontrol conref=\"abc\"/>). "
				+ "Whenever you encounter XML elements with the attribute \"keyref\", \"conref\" or \"conkeyref\", you must call this function "
				+ "to find out what content the reference is replaced with. Use this knowledge as additional information for yourself, without expanding it in the original content.";
	}

	@Override
  public String getUIDecriptionForChatMessage() {
		return "Resolve DITA key or content reference";
	}

	@Override
  public Class<?> getParameters() {
		// The argument is the XML element whose reference attribute should be resolved.
		return XMLElement.class;
	}
}
