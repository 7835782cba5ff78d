package com.valtevik.positron.plugin.recordexamples;

import java.util.List;

/**
 * Instructions and examples.
 *
 */
public class InstructionsWithExamples {
  /**
   * Instructions.
   */
  private String instructionsText;
  /**
   * Examples.
   */
  private List<DiffEntry> examples;

  /**
   * Constructor.
   * 
   * @param instructionsText Instruction text.
   * @param examples Examples.
   */
  public InstructionsWithExamples(String instructionsText, List<DiffEntry> examples) {
    // The list is kept as given, so later changes made by the caller show through getExamples.
    this.instructionsText = instructionsText;
    this.examples = examples;

  }

  /**
   * @return The instruction text.
   */
  public String getInstructionsText() {
    return instructionsText;
  }

  /**
   * @return The examples.
   */
  public List<DiffEntry> getExamples() {
    return examples;
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // Examples print through DiffEntry.toString, which shows contents only.
    return "InstructionsWithExamples [instructions=" + instructionsText + ", examples=" + examples + "]";
  }
}
