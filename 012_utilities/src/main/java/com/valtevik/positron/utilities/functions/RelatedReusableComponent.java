package com.valtevik.positron.utilities.functions;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * Related reusable component bean. 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
public class RelatedReusableComponent {
  
  /**
   * The description of the reusable component.
   */
  @JsonProperty
  private String componentDescription; 
  
  /**
   * DITA compliant way to reference it.
   */
  @JsonProperty
  private String contentReferenceInsertion;
  
  /**
   * Its url location used by the RAG system.
   */
  @JsonProperty
  private String urlLocation;
  
  /**
   * Default constructor needed for deserialization.
   */
  public RelatedReusableComponent() {
    
  }
  
  /**
   * Create a related reusable component.
   * 
   * @param urlLocation               The url location.
   * @param componentDescription      The component description.
   * @param contentReferenceInsertion The content reference (conref) insertion content.
   */
  public RelatedReusableComponent(
      String urlLocation,
      String componentDescription,
      String contentReferenceInsertion) {
    // Arguments come in the order url, description, conref, which differs from the field order.
    // All three are Strings, so swapped arguments still compile.
    this.urlLocation = urlLocation;
    this.contentReferenceInsertion = contentReferenceInsertion;
    this.componentDescription = componentDescription;
  }
  
  /**
   * @return the component description.
   */
  public String getComponentDescription() {
    // Lombok @Data generates no accessor whose name is already defined, so these explicit methods
    // are the ones used.
    return componentDescription;
  }
  
  /**
   * @return the content reference (conref) insertion content.
   */
  public String getContentReferenceInsertion() {
    return contentReferenceInsertion;
  }
  
  /**
   * @return the url location.
   */
  public String getUrlLocation() {
    return urlLocation;
  }
  
  /**
   * @param componentDescription The component description to set.
   */
  @JsonProperty
  public void setComponentDescription(String componentDescription) {
    // Because of NON_NULL on the class, fields left null are omitted when the bean is serialized.
    this.componentDescription = componentDescription;
  }

  /**
   * @param contentReferenceInsertion The conref insertion content to set.
   */
  @JsonProperty
  public void setContentReferenceInsertion(String contentReferenceInsertion) {
    this.contentReferenceInsertion = contentReferenceInsertion;
  }

  /**
   * @param urlLocation The url location to set.
   */
  @JsonProperty
  public void setUrlLocation(String urlLocation) {
    this.urlLocation = urlLocation;
  }
}
