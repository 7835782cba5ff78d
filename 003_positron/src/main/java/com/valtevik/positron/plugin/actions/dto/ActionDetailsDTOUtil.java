package com.valtevik.positron.plugin.actions.dto;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.core.actions.types.BaseActionInteractor;
import com.valtevik.positron.core.interactions.ContentInserter;
import com.valtevik.positron.plugin.actions.WebActionInteractorFactory;
import com.valtevik.positron.utilities.json.AIActionDetails;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for the {@link ActionDetailsDTO}.
 */
public class ActionDetailsDTOUtil {

	/**
	 * Logger for logging.
	 */
	private static final Logger log = LoggerFactory.getLogger(ActionDetailsDTOUtil.class);
	
	/**
	 * Convert the given action details to a DTO.
	 * 
	 * @param actionDetails The action details to convert.
	 * 
	 * @return The DTO, or <code>null</code> if the conversion fails.
	 */
	public static ActionDetailsDTO convertAiActionToActionDTO(AIActionDetails actionDetails) {
		ActionDetailsDTO actionDetailsDTO;
		try {
			ObjectMapper objectMapper = new ObjectMapper(); 
			// Copies by a JSON round trip, so only JSON-visible properties of the given details
			// reach the new DTO. A default ObjectMapper rejects unknown properties, and that
			// failure also returns null.
			actionDetailsDTO = objectMapper.readValue(
					objectMapper.writeValueAsString(actionDetails), 
					ActionDetailsDTO.class
				);
		} catch (JsonProcessingException e) {
			actionDetailsDTO = null;
	    if (log.isDebugEnabled()) {
	      log.debug(e.getMessage(), e);
	    }
		}
		return actionDetailsDTO;
	}
	
	/**
	 * Enhance the action details DTO with information from the associated interactor.
	 * 
	 * @param actionDetailsDTO The DTO to enhance.
	 * @param contentInserter The inserter of the content.
	 * 
	 * @return The enhanced DTO.
	 */
	public static ActionDetailsDTO enhanceDTOWithInsertionInfo(
			ActionDetailsDTO actionDetailsDTO,
			ContentInserter contentInserter) {
		// A null DTO, such as a failed conversion, is returned unchanged.
		if (actionDetailsDTO != null) {
			// The interactor is created only to read its change type, description and preview
			// flag, and it is not kept.
			BaseActionInteractor actionInteractor = WebActionInteractorFactory.createActionInteractor(actionDetailsDTO);
			actionInteractor.setCompletionInserter(contentInserter);
			actionDetailsDTO.setActionChangeType(actionInteractor.getActionChangeType());
			actionDetailsDTO.setActionChangeTypeDescription(actionInteractor.getActionChangeDescription());
			actionDetailsDTO.setCanPreviewChanges(actionInteractor.canPreviewDocumentModifications());
		}
		return actionDetailsDTO;
	}
}
