package com.valtevik.positron.core;

import com.valtevik.positron.core.actions.types.PositronAIActionBase;

/**
 * Interface for providing the Positron AI action associated to an action id.
 */
public interface PositronActionsProvider{

    /**
     * Get the PositronAIAction for the given actionId.
     * 
     * @param actionId The action Id
     * @return The action
     */
    public PositronAIActionBase getPositronAIAction(String actionId);
}
