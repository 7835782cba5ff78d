package com.valtevik.positron.plugin.chat;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.utilities.AIRequestUtil;

import java.util.List;

/**
 * Class used to process the function call details.
 */
public abstract class FunctionCallsDetailsEngine {
  /**
   * Translator of the plugin.
   */
  static final Translator TRANSLATOR = Translator.getInstance();

  /**
   * Number of function calls.
   */
  private int functionCallsSize = 0;

  /**
   * Current called function.
   */
  private int currentCalledFunctionsCounter = 0;

  /**
   * Append all the function calls.
   * 
   * @param functionCalls List of function calls.
   */
  public void addAllFunctionCalls(List<String> functionCalls) {
    // Numbered only when there is more than one call. For ["a","b"] this writes " 1. a()\n 2.
    // b()\n"; for ["a"] it writes " - a()\n".
    append("# Function calls:\n");
    // Kept so later headings know whether to show a call index.
    functionCallsSize = functionCalls.size();
    for (int i = 0; i < functionCallsSize; i++) {
      if (functionCallsSize > 1) {
        append(" " + (i + 1));
        append(". ");
      } else {
        append(" - ");
      }
      append(functionCalls.get(i));
      append("()\n");
    }
  }

  /**
   * Method used for appending a new function call with the details.
   * 
   * @param functionName Function name.
   * @param params       Function parameters.
   */
  public void addFunctionExecutionStarted(String functionName, String params) {
    append("\n## ");
    // Never reset, so indexes keep counting across repeated calls to addAllFunctionCalls.
    currentCalledFunctionsCounter++;
    
    if (functionCallsSize > 1) {
      append("[" + currentCalledFunctionsCounter + "] ");
    }
    append("Calling function: ");
    append(functionName);
    append("()\n");

    // Add the parameters only when there are some.
    if (params != null
        && !params.isEmpty()
        && !"{}".equals(params)) {
      append("**Parameters:**\n");
      append("```json\n");
      append(prettyPrintJsonUsingDefaultPrettyPrinter(params));
      append("\n```\n");
    }
  }
  
  /**
   * Method used for appending the function call result for the last function.
   * @param result The function call result.
   */
  public void addFunctionExecutionResult(String result) {
    addLabelAndTextAreaInFunctionCallsPanel("Result: ", result);
  }
  
  /**
   * Add function call error.
   * 
   * @param error The error.
   */
  public void addFunctionCallError(String error) {
    addLabelAndTextAreaInFunctionCallsPanel("ERROR: ", error);
  }

  /**
   * Append a bold label followed by the content as a Markdown code block.
   * 
   * @param labelText       The label text.
   * @param textAreaContent The content.
   */
  private void addLabelAndTextAreaInFunctionCallsPanel(String labelText, String textAreaContent) {
    append("**");
    append(labelText);
    append("**\n");
    String contentType = "";
    // Requires non-null content. A leading '{' or '[' marks the fence as json; otherwise
    // containing both '<' and '>' marks it as xml; otherwise the fence has no language.
    String trimmedContent = textAreaContent.trim();
    if (trimmedContent.startsWith("{") || trimmedContent.startsWith("[")) {
      // JSON
      contentType = "json";
    } else if (trimmedContent.contains("<") && trimmedContent.contains(">")) {
      // XML
      contentType = "xml"; 
    }
    append("```");
    append(contentType);
    append("\n");
    // The untrimmed content is passed on. XML holding '[' or '{' fails to parse and is returned
    // unchanged.
    append(prettyPrintJsonUsingDefaultPrettyPrinter(textAreaContent));
    append("\n```\n");
  }

  /**
   * Pretty print JSON content.
   * 
   * @param jsonContent JSON input document.
   * @return JSON formatted content as text.
   */
  private static String prettyPrintJsonUsingDefaultPrettyPrinter(String jsonContent) {
    String toReturn = jsonContent;
    try {
      // Skips parsing when there is no bracket or brace. Any parse failure returns the input as it
      // was.
      if (!jsonContent.contains("[") && !jsonContent.contains("{")) {
        return jsonContent;
      } else {
        ObjectMapper objectMapper = AIRequestUtil.defaultObjectMapper();
        Object jsonObject = objectMapper.readValue(jsonContent, Object.class);
        toReturn = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(jsonObject);
      }
    } catch (JsonProcessingException e) {
      toReturn = jsonContent;
    }
    
    return toReturn;
  }

  /**
   * Append function details as text.
   * 
   * @param newContent New content.
   */
  protected abstract void append(String newContent);

}
