package com.valtevik.positron.enterprise.additionalactions;

/**
 * Provides the current additional actions mediator instance, so that it is reused
 * instead of instantiating new mediators.
 */
public class AdditionalActionsFileMediatorProvider {
  /**
   * The actions mediator instance
   */
  private AdditionalActionsFileMediator actionsMediator;
  
  /**
   * Provide a new mediator instance
   */
  public AdditionalActionsFileMediatorProvider() {
    // The public constructor builds a separate provider with its own mediator; getInstance always
    // returns the shared one.
    setAdditionalActionsMediator(new AdditionalActionsFileMediator());
  }
  
  /**
   * Provide inner singleton instance.
   */
  private static final class SingletonHelper {
    /**
     * Holder-class idiom: the shared instance is created on the first getInstance call, and JVM
     * class initialization makes that creation thread-safe.
     */
    static final AdditionalActionsFileMediatorProvider INSTANCE = new AdditionalActionsFileMediatorProvider();
  }
  
  /**
   * Provide the singleton instance of this class
   */
  public static AdditionalActionsFileMediatorProvider getInstance() {
    return SingletonHelper.INSTANCE;
  }
  
  /**
   * Assign the provided actions mediator to the current instance.
   */
  public void setAdditionalActionsMediator(AdditionalActionsFileMediator actionsMediator) {
    // Replaces the mediator for every later caller of getAdditionalActionsMediator.
    this.actionsMediator = actionsMediator;
  }
  
  /**
   * @return the current instance of the additional actions mediator
   */
  public AdditionalActionsFileMediator getAdditionalActionsMediator() {
    return actionsMediator;
  }
}
