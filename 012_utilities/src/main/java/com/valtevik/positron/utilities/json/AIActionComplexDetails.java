/*
 * Jackson-mapped action details that add a context string and a list of examples to the base
 * details, ignoring unknown JSON fields. The context length falls back to the summed completion
 * lengths of the examples when the base length is 0. Cloning copies the example list element by
 * element.
 */
package com.valtevik.positron.utilities.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AIActionComplexDetails extends AIActionDetails {

  @JsonProperty("context")
  private String context;
  
  @JsonProperty("examples")
  private List<Examples> examples;
  
  /**
   * Used to validate the AI Action size based on the provider limitations.
   *  
   * @return The configured context length or, when it is 0, the summed length of the example completions.
   */
  @Override
  public int getContextLength() {
    // A one-element array holds the running total because the forEach lambda can only capture
    // effectively final locals.
    int[] toRet = new int[1];
    toRet[0] = super.getContextLength();
    if(toRet[0] == 0 && examples != null) {
      // With a base length of 0 and completions "abc" and "de", this yields 5; a nonzero base
      // length is returned unchanged.
      examples.forEach(ex -> toRet[0] = toRet[0] + ex.getCompletion().length());
    }
    return toRet[0];
  }
  
  @Override
  public AIActionComplexDetails clone() throws CloneNotSupportedException {
    final AIActionComplexDetails cloned = (AIActionComplexDetails) super.clone();
    if (examples != null) {
      // A fresh list of cloned elements means the copy shares neither the list nor its examples
      // with the original; a null list stays as super.clone left it.
      List<Examples> examplesClone = new ArrayList<>(examples.size());
      for(Examples example : examples) {
        examplesClone.add(example.clone());
      }
      cloned.setExamples(examplesClone);
    }
    return cloned;
  }

  public String getContext() {
    return context;
  }

  public List<Examples> getExamples() {
    return examples;
  }

  @JsonProperty("context")
  public void setContext(String context) {
    this.context = context;
  }

  @JsonProperty("examples")
  public void setExamples(List<Examples> examples) {
    this.examples = examples;
  }

  @Override
  public String toString() {
    return "AIActionComplexDetails(super=" + super.toString() + ", context=" + this.getContext() + ", examples=" + this.getExamples() + ")";
  }
}
