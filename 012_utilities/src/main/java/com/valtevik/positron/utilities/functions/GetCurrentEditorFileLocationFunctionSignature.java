/*
 * Declares a no-argument tool that reports the absolute path or URL of the document open in the
 * editor; it is always enabled because it does not touch project resources.
 */
package com.valtevik.positron.utilities.functions;

/**
 * The signature of the function that returns the current edited document location.
 */
public class GetCurrentEditorFileLocationFunctionSignature implements RAGFunctionSignature {

	@Override
  public String getName() {
		return "get_current_editor_file_location";
	}

	@Override
  public String getDescription() {
		return "Returns the location (absolute path/URL) of the current document opened in the editor.";
	}

	@Override
  public String getUIDecriptionForChatMessage() {
		return "Get current document location";
	}

	@Override
  public Class<?> getParameters() {
		// Null means the tool receives no arguments.
		return null;
	}

  /**
   * Skips the inherited RAG-helper check, so isEnabled returns true.
   */
  @Override
  public boolean accessesProjectResources() {
    return false;
  }
}
