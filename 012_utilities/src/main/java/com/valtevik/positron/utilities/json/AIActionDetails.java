/*
 * Holds one AI action as read from JSON and works out, on each call, the values callers need when
 * the JSON leaves them out. getComputedType picks the effective action type from 'type', then
 * 'output-action', then a fixed default. getInputContext, isPseudoAction, shouldCreateNewDocument
 * and isInsertingFragmentForLeftSuggestion all build on that result. getPrompt and getExpandParams
 * work as a pair: any non-null prompt carries the ${contextPrompt} placeholder, and the returned
 * parameter list always has an entry whose name contains contextPrompt. None of these getters
 * change the stored fields, identity rests on the id alone, and clone gives the copy its own lists
 * and nested objects.
 */
package com.valtevik.positron.utilities.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * AI Action details.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class AIActionDetails implements Cloneable {
	/**
	 * @deprecated Use {@link #PROMPT_PROP_NAME} instead!
	 * <strong>For Oxygen upload folder usage only.</strong>
	 */
  @Deprecated
	public static final String CONTEXT_PROP_NAME = "context";
	/**
	 * <strong>For Oxygen upload folder usage only.</strong>
	 */
	public static final String PROMPT_PROP_NAME = "prompt";
  /**
   * <strong>For Oxygen upload folder usage only.</strong>
   */
	public static final String PROMPTREF_PROP_NAME = "prompt_ref";
	
	public static final String ID_PROP_NAME = "id";
	
  /**
   * <strong>For Oxygen upload folder usage only.</strong>
   */
	public static final String TITLE_PROP_NAME = "title";
  /**
   * <strong>For Oxygen upload folder usage only.</strong>
   */
	public static final String TYPE_PROP_NAME = "type";
  /**
   * <strong>For Oxygen upload folder usage only.</strong>
   */
	public static final String OUTPUT_ACTION_PROP_NAME = "output-action";
	/**
	 * <strong>For Oxygen upload folder usage only.</strong>
	 */
	public static final String DESCRIPTION_PROP_NAME = "description";
  /**
   * <strong>For Oxygen upload folder usage only.</strong>
   */
	public static final String EXAMPLES_PROP_NAME = "examples";


	/**
	 * ID
	 */
	@JsonProperty("id")
	private String id;
	
	/**
	 * Category ID
	 */
	@JsonProperty("categoryId")
	private String categoryId;

	
	/**
	 * Raw 'type' from JSON, null when absent and also when the JSON value matches no ActionType,
	 * because ActionType.fromString returns null then; read it through getComputedType, which
	 * never yields null.
	 */
	@JsonProperty("type")
	private ActionType type;

	/**
	 * Title
	 */
	@JsonProperty("title")
	private String title;

	/**
	 * Short description
	 */
	@JsonProperty("short-description")
	private String shortDescription;

	/**
	 * Description
	 */
	@JsonProperty("description")
	private String description;

	/**
	 * Input type.
	 */
	@JsonProperty("input-type")
	private InputType inputType;

	/**
	 * Input context.
	 */
	@JsonProperty("input")
  @JsonInclude(value = Include.NON_NULL)
	private InputContext inputContext;

	/**
	 * Output action.
	 */
	@JsonProperty("output-action")
  @JsonInclude(value = Include.NON_NULL)
	private OutputAction outputAction;

	/**
	 * Additional info
	 */
	@JsonProperty("additional_info")
	private AdditionalInfo additionalInfo;
	
	/**
	 * Insert modes.
	 */
	@JsonProperty("insert-modes")
	private List<InsertMode> insertModes;
	
	/**
	 * May be null; getExpandParams adds a contextPrompt entry to a copy of this list rather than
	 * to the list itself.
	 */
	@JsonProperty("expand-params")
	private List<ActionParam> expandParams;

	@JsonProperty("framework")
	private String framework;

	/**
	 * Optional; stays null when the JSON omits 'parameters'.
	 */
	@JsonProperty("parameters")
	private Parameters parameters;
	
	/**
	 * When this is <code>true</code> the action is a quick-assist action.
	 */
	@JsonProperty("quick-assist")
	private boolean quickAssist;
	
	/**
	 * When this is <code>true</code> the action is enabled as an embed action.
	 */
  @JsonProperty("embed-assist")
  private boolean embedAssist;
	
	/**
	 * @deprecated Replaced by the {@link #prompt} field. Used as the prompt when
	 * {@link #prompt} is missing.
	 */
	@JsonProperty("context")
  @Deprecated
  @JsonInclude(value = Include.NON_NULL)
	private String context;
	
	/**
	 * The action prompt.
	 */
	@JsonProperty("prompt")
	private String prompt;

	/**
	 * Reference to the prompt.
	 */
	@JsonProperty("prompt_ref")
	private String promptRef;
	
	/**
	 * Examples used as learning material for the model.
	 */
	@JsonProperty("examples")
	private List<Examples> examples;
	
  /**
   * A primitive, so an action whose JSON lacks this key reads as false, as do quick-assist and
   * embed-assist.
   */
  @JsonProperty("isBuiltinAction")
  private boolean isBuiltinAction;
  
  @JsonProperty("profile")
  private String profile;

	public Parameters getParameters() {
		// A new empty instance is built on every call while the field is null and is not stored,
		// so changes made to it are lost.
		return this.parameters != null 
				? this.parameters
				: new Parameters();
	}
	
	/**
	 * @return The short description.
	 */
	public String getShortDescription() {
    // Falls back to the title, which can itself be null; hasShortDescription tells a real short
    // description apart from this fallback.
    return this.shortDescription != null 
            ? this.shortDescription 
     : this.getTitle();
	}
	
	public boolean hasShortDescription() {
	  return this.shortDescription != null;
	}
	
	/**
	 * <strong>For Oxygen upload folder usage only.</strong>
	 * 
	 * @return The context length.
	 */
	@JsonIgnore
	public int getContextLength() {
		// A one-element array lets the lambda below add to a local total. Example: context "abcd"
		// gives 4, and the examples are not read.
		final int[] lenght = new int[] { this.context != null
				? this.context.length()
				: 0 };
		// Examples are summed only when the context is null or empty; two examples with
		// completions of 3 and 5 characters give 8.
		if (lenght[0] == 0 && this.examples != null) {
			this.examples.forEach(e -> lenght[0] += e.getCompletion().length());
		}
		return lenght[0];
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(this.id);
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean eq;
		if (this == obj) {
			eq = true;
		} else if (obj == null || getClass() != obj.getClass()) {
			eq = false;
		} else {
			AIActionDetails other = (AIActionDetails) obj;
			// Only the id decides equality: two actions with the same id but different prompts are
			// equal, and so are two with null ids. The getClass check keeps subclass instances
			// unequal to this class.
			eq = Objects.equals(this.id, other.id);
		}
		return eq;
	}
	
	/**
	 * Deep clone.
	 */
	@Override
	public AIActionDetails clone() throws CloneNotSupportedException {
		// super.clone copies every field by reference. Strings, enums and booleans can stay
		// shared, but the lists and nested objects below are replaced, so the clone gets its own
		// copies, each made through that element's clone.
		AIActionDetails clone = (AIActionDetails) super.clone();
		if (this.additionalInfo != null) {
			clone.setAdditionalInfo(this.additionalInfo.clone());
		}
		if (this.insertModes != null) {
			// A new list sized to the source, with each element cloned in order; a null list stays
			// null in the clone, as do the other nullable parts.
			final List<InsertMode> insertModesClone = new ArrayList<>(this.insertModes.size());
			for(InsertMode insertMode : this.insertModes) {
				insertModesClone.add(insertMode.clone());
			}
			clone.setInsertModes(insertModesClone);
		}
		if (this.expandParams != null) {
			final List<ActionParam> expandParamsClone = new ArrayList<>(this.expandParams.size());
			for(ActionParam param : this.expandParams) {
				expandParamsClone.add(param.clone());
			}
			clone.setExpandParams(expandParamsClone);
		}
		if (this.parameters != null) {
			clone.setParameters(this.parameters.clone());
		}
		
		if (this.examples != null) {
			List<Examples> examplesClone = new ArrayList<>(this.examples.size());
			for (Examples example: this.examples) {
				examplesClone.add(example.clone());
			}
			clone.setExamples(examplesClone);
		}
		
		return clone;
	}
	
	public InputContext getInputContext() {
		InputContext ret = this.inputContext;
		ActionType actionType = this.getComputedType();
		// An explicit 'input' wins. Without one, an additional_info input_content of "document"
		// comes first, then the computed type. Example: an action with no type and no
		// output-action computes REPLACE_SELECTION, so it gets AUTO_SELECTION_DOCUMENT. A type
		// such as INSERT_SCHEMA_AWARE leaves the result null.
		if (ret == null) {
			if (this.additionalInfo != null
					&& this.additionalInfo.getProperties() != null
					&&  AdditionalInfoConstants.DOCUMENT.equals(this.additionalInfo.getProperties().get(AdditionalInfoConstants.INPUT_CONTENT))) {
				ret = InputContext.DOCUMENT;
			} else if (actionType == ActionType.REPLACE_SELECTION || actionType == ActionType.REPLACE_SELECTION_BASED_ON_IMAGE_ANALYSIS 
					|| actionType == ActionType.SHOW_RESPONSE) {
				ret = InputContext.AUTO_SELECTION_DOCUMENT;
			} else if (actionType == ActionType.UPDATE_ENTIRE_DOCUMENT_BASED_ON_IMAGES) {
              ret = InputContext.DOCUMENT;
            }
		}
		return ret;
	}

	/**
	 * @return The 'type' property.
	 */
	private ActionType getType() {
		// Raw value, possibly null; only toString reads it, so the printed type is the stored one,
		// not the computed one.
		return this.type;
	}
	
	/**
	 * Supports actions without the 'type' property.
	 * 
	 * @return The computed action type based on the 'type' property of the action
	 *         (if missing from the action, the type is computed using
	 *         the 'output-action' property).
	 */
	@JsonIgnore
	public ActionType getComputedType() {
	  // An explicit type, including one set through setType, takes precedence over output-action.
	  ActionType computedType = this.type;
	  // Each of the four OutputAction values maps to a type, so any non-null output action fills
	  // the gap. Example: no 'type' with output-action "none" gives SHOW_RESPONSE.
	  if(computedType == null && this.outputAction != null) {
	    if(outputAction == OutputAction.INSERT) {
	      computedType = ActionType.INSERT_SCHEMA_AWARE;
	    } else if(outputAction == OutputAction.NEW_DOCUMENT) {
	      computedType = ActionType.CREATE_NEW_DOCUMENT_FROM_TEXT;
	    } else if(outputAction == OutputAction.REPLACE) {
	      computedType = ActionType.REPLACE_SELECTION;
	    } else if (this.outputAction == OutputAction.NONE) {
        computedType = ActionType.SHOW_RESPONSE;
      }
	  }
	  // Reached only when both 'type' and 'output-action' are null; the method therefore never
	  // returns null.
	  if(computedType == null) {
	    computedType = ActionType.REPLACE_SELECTION;
	  }
	  
	  return computedType;
	}

	/**
	 * @return <code>true</code> for a pseudo-action.
	 */
	@JsonIgnore
	public boolean isPseudoAction() {
	  // Neither the output-action mapping nor the default yields PSEUDO, so only an explicit
	  // 'type' makes this true.
	  return getComputedType() == ActionType.PSEUDO;
	}

	/**
	 * @return <code>true</code> when the completion goes into a new document.
	 */
	@JsonIgnore
	public boolean shouldCreateNewDocument() {
	  // Also true for an action with no 'type' whose output-action is create-new-document.
	  return getComputedType() == ActionType.CREATE_NEW_DOCUMENT_FROM_TEXT;
	}

	/**
	 * @return <code>true</code> when the completion is a suggestion inserted after the content on its left.
	 */
	@JsonIgnore
	public boolean isInsertingFragmentForLeftSuggestion() {
	  // Only an explicit 'type' can give true, since no output-action fallback maps to this type.
	  return getComputedType() == ActionType.INSERT_SUGGESTION_FOR_LEFT_CONTENT;
	}

	/**
	 * @return the context
	 */
	private String getContext() {
		// Raw deprecated value, read only by toString; getPrompt reads the field directly.
		return context;
	}

	/**
	 * @param context the context to set
	 */
	private void setContext(String context) {
		this.context = context;
	}
	
	/**
	 * @return The 'prompt' property value.
	 */
	public String getPrompt() {
		// 'prompt' wins, and the deprecated 'context' is used only when 'prompt' is null, so an
		// empty prompt still hides the context.
		String promptToReturn = this.prompt == null ? this.context : this.prompt;
		if (promptToReturn != null) {
		  String oldContextInfoVariable = "${contextInfo}";
		  // A prompt with neither placeholder gets "${contextPrompt} " prepended. Example: "Fix
		  // grammar" becomes "${contextPrompt} Fix grammar".
		  if (!promptToReturn.contains(ContextInfoConstants.CONTEXT_PROMPT) && !promptToReturn.contains(oldContextInfoVariable)) {
		    promptToReturn = ContextInfoConstants.CONTEXT_PROMPT
		            + " " + promptToReturn;
		  }
		  // The older ${contextInfo} placeholder is renamed at every occurrence instead of being
		  // prefixed. Example: "Use ${contextInfo} here" becomes "Use ${contextPrompt} here".
		  if (promptToReturn.contains(oldContextInfoVariable)) {
		    promptToReturn = promptToReturn.replace(oldContextInfoVariable, ContextInfoConstants.CONTEXT_PROMPT);
		  }
		}
		// Null only when both 'prompt' and 'context' are null.
		return promptToReturn;
	}

	/**
	 * @return The 'expand-params' property value.
	 */
	public List<ActionParam> getExpandParams() {
		// If not present add contextInfo parameter automatically.
		boolean hasContextInfo = false;
		List<ActionParam> params = this.expandParams;
		if (params != null) {
			for (ActionParam actionParam : params) {
				// A parameter counts only if its value is non-null and its name contains
				// "contextPrompt" as a case-sensitive substring, so "contextPromptExtra" also
				// counts.
				if (actionParam.getValue() != null && actionParam.getName().contains(ContextInfoConstants.CONTEXT_PROMPT_PARAM_NAME)) {
					hasContextInfo = true;
					break;
				}
			}
		}
		if (!hasContextInfo) {
			if (params == null) {
				params = new ArrayList<>(1);
			} else {
				// The stored list is copied before the entry is added, so the field never gains it
				// and each call appends it once to a fresh list.
				params = new ArrayList<>(params);
			}
			ActionParam ciParam = new ActionParam();
			ciParam.setName(ContextInfoConstants.CONTEXT_PROMPT_PARAM_NAME);
			ciParam.setValue(ContextInfoConstants.CONTEXT_PROMPT);
			params.add(ciParam);
		}
		// Never null; when a matching parameter already exists this is the stored list itself, so
		// edits to it change the action.
		return params;
	}
	
	/**
	 * @return the ID
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return The category ID.
	 */
	public String getCategoryId() {
		return this.categoryId;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return the inputType
	 */
	public InputType getInputType() {
		return inputType;
	}

	public OutputAction getOutputAction() {
		return outputAction;
	}
	
	public AdditionalInfo getAdditionalInfo() {
		return additionalInfo;
	}
	
	public List<InsertMode> getInsertModes() {
		return insertModes;
	}
	
	public String getFramework() {
		return this.framework;
	}
	
	public boolean isQuickAssist() {
		return this.quickAssist;
	}
	
  public boolean isEmbedAssist() {
    return this.embedAssist;
  }
	
	public String getPromptRef() {
		return this.promptRef;
	}
	
	public List<Examples> getExamples() {
		return this.examples;
	}

  /**
   * Return true if this is a builtin action
   * @return boolean true if the action is builtin
   */
  public boolean isBuiltinAction() {
    return isBuiltinAction;
  }
  
  public String getProfile() {
    return profile;
  }
	
/*******************************************/
  //Setters for deserialization
	/*******************************************/
	
	@JsonProperty("id")
	public void setId(String id) {
		this.id = id;
	}

	@JsonProperty("categoryId")
	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	/**
	 * Values deserialized through ActionType.fromString arrive here as null when the JSON string
	 * is unrecognized.
	 */
	@JsonProperty("type")
	public void setType(ActionType type) {
		this.type = type;
	}

	@JsonProperty("title")
	public void setTitle(String title) {
		this.title = title;
	}

	@JsonProperty("short-description")
	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	@JsonProperty("description")
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Unrecognized JSON strings arrive as PLAIN_TEXT through InputType.fromString.
	 */
	@JsonProperty("input-type")
	public void setInputType(InputType inputType) {
		this.inputType = inputType;
	}

	/**
	 * An unrecognized JSON value arrives as AUTO_SELECTION_DOCUMENT, not null, so it overrides the
	 * fallbacks in getInputContext.
	 */
	@JsonProperty("input")
	public void setInputContext(InputContext inputContext) {
		this.inputContext = inputContext;
	}

	/**
	 * Unrecognized JSON strings arrive as REPLACE through OutputAction.fromString, which
	 * getComputedType then maps to REPLACE_SELECTION.
	 */
	@JsonProperty("output-action")
	public void setOutputAction(OutputAction outputAction) {
		this.outputAction = outputAction;
	}

	@JsonProperty("additional_info")
	public void setAdditionalInfo(AdditionalInfo additionalInfo) {
		this.additionalInfo = additionalInfo;
	}

	@JsonProperty("insert-modes")
	public void setInsertModes(List<InsertMode> insertModes) {
		this.insertModes = insertModes;
	}

	@JsonProperty("expand-params")
	public void setExpandParams(List<ActionParam> expandParams) {
		this.expandParams = expandParams;
	}

	@JsonProperty("framework")
	public void setFramework(String framework) {
		this.framework = framework;
	}

	@JsonProperty("parameters")
	public void setParameters(Parameters parameters) {
		this.parameters = parameters;
	}

	@JsonProperty("quick-assist")
	public void setQuickAssist(boolean quickAssist) {
		this.quickAssist = quickAssist;
	}

	@JsonProperty("embed-assist")
  public void setEmbedAssist(boolean embedAssist) {
    this.embedAssist = embedAssist;
  }
	
	@JsonProperty("prompt")
	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	@JsonProperty("prompt_ref")
	public void setPromptRef(String promptRef) {
		this.promptRef = promptRef;
	}

	@JsonProperty("examples")
	public void setExamples(List<Examples> examples) {
		this.examples = examples;
	}

  @JsonProperty("isBuiltinAction")
  public void setBuiltinAction(boolean isBuiltinAction) {
    this.isBuiltinAction = isBuiltinAction;
  }

  @JsonProperty("profile")
  public void setProfile(String profile) {
    this.profile = profile;
  }
  
  


  @Override
  public String toString() {
    // Prints derived values for the short description, input context, expand params, prompt and
    // parameters. For example, expandParams shows the added contextPrompt entry, and parameters
    // shows an empty object when none is set. Type and context are printed raw.
    return "AIActionDetails(id=" + this.getId() + ", categoryId=" + this.getCategoryId() + ", type=" + this.getType()
        + ", title=" + this.getTitle() + ", shortDescription=" + this.getShortDescription() + ", description="
        + this.getDescription() + ", inputType=" + this.getInputType() + ", inputContext=" + this.getInputContext()
        + ", outputAction=" + this.getOutputAction() + ", additionalInfo=" + this.getAdditionalInfo()
        + ", insertModes=" + this.getInsertModes() + ", expandParams=" + this.getExpandParams() + ", framework="
        + this.getFramework() + ", parameters=" + this.getParameters() + ", quickAssist=" + this.isQuickAssist()
        + ", embedAssist=" + this.isEmbedAssist() + ", context=" + this.getContext() + ", prompt=" + this.getPrompt()
        + ", promptRef=" + this.getPromptRef() + ", examples=" + this.getExamples()
        + ", isBuiltinAction=" + this.isBuiltinAction() + ", profile=" + this.getProfile() + ")";
  }
	

}
