/*
 * Single-method contract that runs an action over chat messages, returning R or failing by user
 * stop or completion error.
 */
package com.valtevik.positron.core.tools;

import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.core.CannotComputeCompletionDetailsException;

import java.util.List;

import ro.sync.basic.execution.StoppedByUserException;

@FunctionalInterface
public interface ActionExecutorFunction<R> {
  R execute(List<Message> messages) throws StoppedByUserException, CannotComputeCompletionDetailsException;
}
