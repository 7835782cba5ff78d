package com.valtevik.positron.core.openai.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.valtevik.positron.utilities.json.AdditionalInfo;
import com.valtevik.positron.utilities.json.Parameters;

import java.util.List;

/**
 * Describes a GPT action that gets the context received in the input, modifies it and returns the
 * modified content in the output.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OpenAIActionDetails {
  /**
   * The id of the action.
   */
  @JsonProperty("id")
  private String id;
  /**
   * The category id for which this action is available.
   */
  @JsonProperty("categoryId")
  private String categoryId;
  /**
   * The type of the action.
   */
  @JsonProperty("type")
  private ActionType type;
  /**
   * The title of the action.
   */
  @JsonProperty("title")
  private String title;
  /**
   * The icon of the action.
   */
  @JsonProperty("icon")
  private String icon;
  /**
   * The description of the action.
   */
  @JsonProperty("description")
  private String description;
  /**
   * The short description of the action.
   */
  @JsonProperty("short-description")
  private String shortDescription;
  /**
   * The context to be sent to the GPT engine describing the requested operation.
   */
  @JsonProperty("context")
  private String context;
  /**
   * Defines whether the GPT engine receives the document as markup or plain text.
   * 
   * @see #getContext()
   */
  @JsonProperty("input-type")
  private InputType inputType;
  /**
   * The prompt end is sent at the end of a markup/plain text content.
   */
  @JsonProperty("prompt-end")
  private String promptEnd;
  /**
   * The parameters to be used in GPT calls for completion endpoint.
   */
  @JsonProperty("parameters")
  private Parameters parameters;
  /**
   * Examples used for calls to the completion endpoint.
   */
  @JsonProperty("examples")
  private List<Examples> examples;
  /**
   * The insert hint.
   */
  @JsonProperty("insert-hint")
  private InsertHint insertHint;
  /**
   * Any additional info describing the action.
   */
  @JsonProperty("additional_info")
  private AdditionalInfo additionalInfo;

  /**
   * Only REPLACE_SELECTION counts here. INSERT_SCHEMA_AWARE also inserts markup but has its own
   * predicate. A null type, from an unknown id, makes every type predicate false.
   */
  public boolean isInterpretingCompletionAsMarkup() {
    return ActionType.REPLACE_SELECTION == type;
  }

  public boolean isInsertingFragmentSchemaAware() {
    return ActionType.INSERT_SCHEMA_AWARE == type;
  }

  public boolean isInsertingFragmentForLeftSuggestion() {
    return ActionType.INSERT_SUGGESTION_FOR_LEFT_CONTENT == type;
  }

  /**
   * @return <code>true</code> if the completion response has to be displayed in a dialog
   */
  public boolean shouldPresentReport() {
    return ActionType.SHOW_RESPONSE == type;
  }

  public boolean shouldCreateNewDocument() {
    return ActionType.NEW_DOCUMENT == type;
  }

  /**
   * True only for an explicit "markup" input type, in any case. An absent key leaves inputType
   * null and an unknown value becomes PLAIN_TEXT, and both give false.
   */
  public boolean shouldGetTextAsMarkup() {
    return inputType == InputType.MARKUP;
  }

  public String getId() {
    return id;
  }

  public String getCategoryId() {
    return categoryId;
  }

  public ActionType getType() {
    return type;
  }

  public String getTitle() {
    return title;
  }

  /**
   * @see #icon
   */
  public String getIcon() {
    return icon;
  }

  /**
   * @see #description
   */
  public String getDescription() {
    return description;
  }

  /**
   * @see #shortDescription
   */
  public String getShortDescription() {
    // Falls back to the title when "short-description" is absent. The result is still null if the
    // title is absent too.
    return shortDescription != null ? shortDescription : getTitle();
  }

  /**
   * @see #context
   */
  public String getContext() {
    return context;
  }

  public String getPromptEnd() {
    return promptEnd;
  }

  /**
   * @see #parameters
   */
  public Parameters getParameters() {
    return parameters;
  }

  /**
   * @see #examples
   */
  public List<Examples> getExamples() {
    // Null when "examples" is absent. Returns the stored list itself, so changes made by a caller
    // show in this object.
    return examples;
  }

  /**
   * @see #insertHint
   */
  public InsertHint getInsertHint() {
    return insertHint;
  }

  /**
   * Null when "additional_info" is absent.
   */
  public AdditionalInfo getAdditionalInfo() {
    return additionalInfo;
  }

  /**
   * @see Object#toString()
   */
  @Override
  public String toString() {
    return String.format(
        "OpenAIActionDetails [id=%s, categoryId=%s, type=%s, insertHint=%s, title=%s, icon=%s, description=%s, context=%s, inputType=%s, promptEnd=%s, parameters=%s, examples=%s, additionalInfo=%s]",
        id, categoryId, type, insertHint, title, icon, description, context, inputType, promptEnd,
        parameters, examples, additionalInfo);
  }
}
