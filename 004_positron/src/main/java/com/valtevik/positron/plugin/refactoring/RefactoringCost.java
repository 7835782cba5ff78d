package com.valtevik.positron.plugin.refactoring;

import java.util.Optional;

/**
 * Refactoring cost related properties.
 */
public class RefactoringCost {
  
  /**
   * Total number of files to refactor.
   */
  private int noOfFilesToRefactor;

  /**
   * String that represents the cost of the refactoring in credits. 
   */
  private String cost;

  /**
   * Quantification of the cost of the refactoring in aprox. tokens used.
   */
  private Optional<Integer> nrOfTokens;

  /**
   * Properties of the unknown files.
   */
  private UnknownFilesProperties unknownResourcesProperties;
  
  /**
   * Constructor
   * 
   * @param nrOfFiles The number of files to be refactored.
   * @param tokens The tokens representation of the cost of the refactoring.
   * @param unkFileProperties The properties of the files of undetermined nature.
   */
  public RefactoringCost(int nrOfFiles, Optional<Integer> tokens, UnknownFilesProperties unkFileProperties) {
    this.noOfFilesToRefactor = nrOfFiles;
    // Empty when no estimate could be made.
    this.nrOfTokens = tokens;
    this.unknownResourcesProperties = unkFileProperties;
    // Starts as the formatted token count, or the "undetermined" text. RefactoringCostProviderImpl
    // later replaces it with credits through setCost.
    this.cost = RefactoringCostProvider.formatNumber(tokens);
  }
  
  /**
   * @return The number of files to be refactored.
   */
  public int getNoOfFilesToRefactor() {
    return noOfFilesToRefactor;
  }
  
  /**
   * @return The cost of the refactoring in credits. 
   */
  public String getCost() {
    return cost;
  }
  
  /**
   * @return The quantification of the cost of the refactoring in aprox. tokens used.
   */
  public Optional<Integer> getNrOfTokens() {
    return nrOfTokens;
  }
  
  /**
   * @return The details about unknown files.
   */
  public UnknownFilesProperties getUnknownResourcesProperties() {
    return unknownResourcesProperties;
  }
  
  /**
   * Set the cost of refactoring.
   * @param cost Cost of refactoring
   */
  public void setCost(String cost) {
    // Changes only the display string. nrOfTokens keeps the original estimate.
    this.cost = cost;
  }
}
