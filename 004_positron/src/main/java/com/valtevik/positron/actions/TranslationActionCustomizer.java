package com.valtevik.positron.actions;

import com.valtevik.positron.core.actions.ParamsExpander;
import com.valtevik.positron.core.actions.PositronActionConfigurationResult;
import com.valtevik.positron.core.actions.types.PositronAIActionBase;
import com.valtevik.positron.core.actions.types.PositronAIActionCustomizer;
import com.valtevik.positron.utilities.json.ActionParam;

import java.util.ArrayList;
import java.util.List;

/**
 * The implementation of PositronAIActionCustomizer for translated action.
 */
public class TranslationActionCustomizer implements PositronAIActionCustomizer {

	/**
	 * Only choice-type expand params are offered for configuration. With no such params, or a null
	 * list, the result is CANCELLED and no UI is shown.
	 */
	@Override
	public PositronActionConfigurationResult customizeAction(PositronAIActionBase action) {
		List<ActionParam> allExpandParams = action.getActionDetails().getExpandParams();
		List<ActionParam> paramsToUse = new ArrayList<>();
		if (allExpandParams != null) {
			// Add only the choice params
			for (ActionParam actionParam : allExpandParams) {
				if (ParamsExpander.isChoiceParam(actionParam)) {
					paramsToUse.add(actionParam);
				}
			}
		}

		PositronActionConfigurationResult result = PositronActionConfigurationResult.CANCELLED;
		if (!paramsToUse.isEmpty()) {
			// Configure the action only if we have a choice param as expand param
			result = ParamExpanderUIProvider.getParamExpanderUI().configureAction(action, paramsToUse, true);
		}

		return result;
	}
}
