package com.valtevik.positron.core.actions;

/**
 * Implementors can provide actions, by extending {@link DefaultActionInteractor}
 */
public interface DefaultActionInteractorProvider   {

  /**
   * @return The {@link DefaultActionInteractor} for this provider.
   */
  public DefaultActionInteractor getDefaultActionInteractor();
}
