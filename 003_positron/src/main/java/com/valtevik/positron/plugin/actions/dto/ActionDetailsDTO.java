package com.valtevik.positron.plugin.actions.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.utilities.json.AIActionDetails;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represent the details of an action.
 */
public class ActionDetailsDTO extends AIActionDetails {

	/**
	 * Logging.
	 */
	private static final Logger log = LoggerFactory.getLogger(ActionDetailsDTO.class);
	
	/**
	 * The type of modifications that the action will perform on the current document.
	 */
	@JsonProperty("actionChangeType")
	private String actionChangeType;
	
	/**
	 * The description of the action change type.
	 */
	@JsonProperty("actionChangeTypeDescription")
	private String actionChangeTypeDescription;
	
	/**
	 * Whether the document modifications can be previewed.
	 */
	@JsonProperty("canPreviewChanges")
	private boolean canPreviewChanges;
	
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Serializes the inherited AIActionDetails properties along with the three fields declared
		// here. On failure it logs at debug level and falls back to the parent's toString.
		try {			
			// To JSON
			ObjectMapper objectMapper = new ObjectMapper();
			return objectMapper.writeValueAsString(this);
		} catch (JsonProcessingException e) {
		  if (log.isDebugEnabled()) {
		    log.debug(e.getMessage(), e);
		  }
			// If conversion fails, fall back to the default representation
			return super.toString();
		}
	}

	/**
	 * @param actionChangeType the actionChangeType to set
	 */
	@JsonProperty("actionChangeType")
	public void setActionChangeType(String actionChangeType) {
		this.actionChangeType = actionChangeType;
	}

	/**
	 * @param actionChangeTypeDescription the actionChangeTypeDescription to set
	 */
	@JsonProperty("actionChangeTypeDescription")
	public void setActionChangeTypeDescription(String actionChangeTypeDescription) {
		this.actionChangeTypeDescription = actionChangeTypeDescription;
	}

	/**
	 * @param canPreviewChanges the canPreviewChanges to set
	 */
	@JsonProperty("canPreviewChanges")
	public void setCanPreviewChanges(boolean canPreviewChanges) {
		this.canPreviewChanges = canPreviewChanges;
	}

	/**
	 * @return the actionChangeType
	 */
	public String getActionChangeType() {
		return actionChangeType;
	}

	/**
	 * @return the actionChangeTypeDescription
	 */
	public String getActionChangeTypeDescription() {
		return actionChangeTypeDescription;
	}

	/**
	 * @return the canPreviewChanges
	 */
	public boolean isCanPreviewChanges() {
		// Jackson derives the property name canPreviewChanges from this getter, matching the field
		// annotation. A different name would add a second property to the JSON.
		return canPreviewChanges;
	}
	
}
