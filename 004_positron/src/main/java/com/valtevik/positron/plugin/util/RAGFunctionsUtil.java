package com.valtevik.positron.plugin.util;

import java.util.TreeSet;

import com.valtevik.positron.utilities.functions.ChatFunctionSignature;
import com.valtevik.positron.utilities.functions.IFunctionSignaturesRepository;
import com.valtevik.positron.utilities.functions.RAGFunctionSignature;
import com.valtevik.positron.utilities.functions.WriteFunctionSignature;

/**
 * Lists the functions that read project resources or write documents.
 */
public class RAGFunctionsUtil {

  private RAGFunctionsUtil() {
  }

  /**
   * Create the list of functions, one a line.
   * 
   * @param repository The functions repository.
   * @param ragFunctions <code>true</code> for the functions that read project resources,
   * <code>false</code> for the functions that write documents.
   * 
   * @return The function names, one a line.
   */
  public static String createRAGFunctionsEnumeration(IFunctionSignaturesRepository repository, boolean ragFunctions) {
    TreeSet<String> names = new TreeSet<>();
    for (String name : repository.getAvailableFunctionNames()) {
      ChatFunctionSignature signature = repository.searchForFunctionSignature(name);
      boolean matches = ragFunctions
          ? signature instanceof RAGFunctionSignature && ((RAGFunctionSignature) signature).accessesProjectResources()
          : signature instanceof WriteFunctionSignature;
      if (matches) {
        names.add(name);
      }
    }
    StringBuilder sb = new StringBuilder();
    for (String name : names) {
      if (sb.length() > 0) {
        sb.append('\n');
      }
      sb.append("- ").append(name);
    }
    return sb.toString();
  }
}
