/*
 * Provides the tools executor whose synchronous work is handed to UIUtil.invokeSynchronously. The
 * main method looks up two sample function names and prints each signature's DTO as pretty JSON,
 * or "NOT FOUND" when no signature matches.
 */
package com.valtevik.positron.functions;

import com.valtevik.positron.plugin.util.UIUtil;
import com.valtevik.positron.utilities.debug.LoggerUtil;
import com.valtevik.positron.utilities.functions.ChatFunctionSignature;

import java.util.Arrays;
import java.util.List;

public class SAToolsExecutor extends ToolsExecutorImpl {

  /**
   * Execute synchronously the function on UI Threads
   */
  @Override
  protected void invokeSynchronously(Runnable r) {
    UIUtil.invokeSynchronously(r);
  }
  
  /**
   * Main method for debugging
   */
  public static void main(String[] args) {
    List<String> functionNameToSearch = Arrays.asList("save_document", "get_content_for_document_url");
    SAToolsExecutor functionSignaturesRepository = new SAToolsExecutor();
    for (String function : functionNameToSearch) {
      System.out.println("---------------------");
      System.out.println("-----function: " + function);
      System.out.println("");
      // A null result means no signature is registered under this name; the check below handles
      // that case.
      ChatFunctionSignature searchForFunctionSignature = functionSignaturesRepository.searchForFunctionSignature(function);
      if(searchForFunctionSignature != null) {
        // The signature is turned into its DTO form before LoggerUtil serializes it to indented
        // JSON.
        System.out.println(LoggerUtil.writeValueAsPrettyJsonString(searchForFunctionSignature.toDto()));
      } else {
        System.out.println("NOT FOUND");
      }
      System.out.println("");
    }
  }

}
