package com.valtevik.positron.core.actions;

/**
 * An object that can supply a default instance for AI actions execution.
 */
public interface DefaultActionInteractorProvider {

  /**
   * Returns an default action interactor.
   * 
   * @return The default action interactor instance.
   */
  DefaultActionInteractor getDefaultActionInteractor();

}
