/*
 * Collects every ChatFunctionSignature registered for ServiceLoader; the base constructor calls
 * this and keys results by name, a later duplicate replacing an earlier one.
 */
package com.valtevik.positron.utilities.functions;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

public class FunctionSignaturesRepository extends FunctionSignaturesRepositoryBase {
  @Override
  protected List<ChatFunctionSignature> loadFunctionSignatures() {
    List<ChatFunctionSignature> functions = new ArrayList<ChatFunctionSignature>();

    // Uses the thread context class loader; when no providers are registered, the list is empty.
    ServiceLoader<ChatFunctionSignature> serviceLoader = ServiceLoader.load(ChatFunctionSignature.class);

    for (ChatFunctionSignature service : serviceLoader) {
      functions.add(service);
    }
    
    return functions;
  }
}
