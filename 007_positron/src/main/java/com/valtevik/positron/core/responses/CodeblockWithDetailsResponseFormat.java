package com.valtevik.positron.core.responses;

import com.valtevik.positron.utilities.response.ResponseFormat;

/**
 * A format used for actions where the user wants to know more about how the AI 
 * model obtained an answer.
 * 
 * This format is used in codeblocks generation actions with the default prompts.
 */
public class CodeblockWithDetailsResponseFormat implements ResponseFormat {

	/**
	 * The repository registers formats under getName(), so lookups must use this exact string.
	 * Renaming it breaks them.
	 */
	private static final String FORMAT_NAME = "codeblock_response_with_details";
	@Override
	public String getName() {
		return FORMAT_NAME;
	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public Class<?> getResponseFormatStructure() {
		// The fields of this class define the structure the model's response must follow.
		return CodeblockWithDetails.class;
	}
	
}
