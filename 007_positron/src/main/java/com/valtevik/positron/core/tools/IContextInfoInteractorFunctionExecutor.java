package com.valtevik.positron.core.tools;

import java.util.function.Supplier;

/**
 * Allows the installation of a suplier for a Context Info Session.
 *
 */
public interface IContextInfoInteractorFunctionExecutor {
  /**
   * Set the interactor for the context info session.
   * 
   * @param interactorSupplier The supplier.
   */
  void setContextInfoSessionSupplier(Supplier<ContextInfoSession> interactorSupplier);
  
  /**
   * Get the context info session reference.
   * 
   * @return The supplied Context Info Session.
   */
  ContextInfoSession getContextInfoSession();
}
