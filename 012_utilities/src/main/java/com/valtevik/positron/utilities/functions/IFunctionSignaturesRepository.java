package com.valtevik.positron.utilities.functions;

import java.util.Set;

/**
 * Function signatures repository interface.
 */
public interface IFunctionSignaturesRepository {
  
  /**
   * Search for a function signature by its 'name'. 
   * 
   * @param name The function's name.
   * @return the matching function signature.
   */
  public ChatFunctionSignature searchForFunctionSignature(String name);
  
  /**
   * Collects the available function names from all the function signatures.
   * 
   * @return a Set of all the available function names.
   */
  public Set<String> getAvailableFunctionNames();
}
