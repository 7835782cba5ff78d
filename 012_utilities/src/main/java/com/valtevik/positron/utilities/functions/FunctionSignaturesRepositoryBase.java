package com.valtevik.positron.utilities.functions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class FunctionSignaturesRepositoryBase implements IFunctionSignaturesRepository {
  private Map<String, ChatFunctionSignature> functions = new HashMap<>();

  /**
   * The abstract loader runs from this constructor, so fields declared in a subclass are not yet
   * initialised when it is called.
   */
  public FunctionSignaturesRepositoryBase() {
    List<ChatFunctionSignature> loadFunctionSignatures = loadFunctionSignatures();
    // Keyed by getName(). If two signatures share a name, the later one silently replaces the
    // earlier.
    loadFunctionSignatures.forEach(f -> functions.put(f.getName(), f));
  }

  protected abstract List<ChatFunctionSignature> loadFunctionSignatures();

  /**
   * Searches for a function signature.
   * 
   * @param name The name of the function.
   * @return The function signature if found, or null if not found.
   */
  @Override
  public ChatFunctionSignature searchForFunctionSignature(String name) {
    return functions.get(name);
  }

  @Override
  public Set<String> getAvailableFunctionNames() {
    // This is the map's live key view, not a copy.
    return functions.keySet();
  }
}
