package com.valtevik.positron.utilities.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One entry of models.json; unknown keys are ignored when reading.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@ToString
public class ModelDTO implements Cloneable{
	/**
	 * The unique identifier of the model.
	 */
	@JsonProperty("model_id")
	private String modelID;

	/**
	 * User-friendly name of the model.
	 */
	@JsonProperty("model_user_name")
	private String modelUsername;

	/**
	 * Description of the model.
	 */
	@JsonProperty("description")
	private String modelDescription;

	/**
	 * Maximum total tokens supported by the model.
	 */
	@JsonProperty("max_total_tokens")
	private Integer maxTotalTokens;

	/**
	 * Input cost for the model.
	 */
	@JsonProperty("input_cost")
	private Float inputCost;

	/**
	 * Output cost for the model.
	 */
	@JsonProperty("output_cost")
	private Float outputCost;
	
	/**
	 * Indicates if this model should be shown in UIs.
	 */
	@JsonProperty("show_in_ui")
	private Boolean shouldBeShownInUI = false;
	
	/**
	 *  
	 * @return The input weight based on the input cost.
	 */
	public float getInputWeight() {
		// Half the input cost, for example an input cost of 3.0 gives a weight of 1.5. inputCost
		// must be set, because it is unboxed here.
		return inputCost/2;
	}
	
	/**
	 * 
	 * @return The output weight based on the output cost.
	 */
	public float getOutputWeight() {
		// Half the output cost; outputCost must be set, because it is unboxed here.
		return outputCost/2;
	}
	
	/**
	 * 
	 * @return The preferred name for displaying this model.
	 */
	public String getModelDisplayName() {
		// Falls back to the ID when no user-friendly name is given.
		return modelUsername != null ? modelUsername : modelID;
	}
}
