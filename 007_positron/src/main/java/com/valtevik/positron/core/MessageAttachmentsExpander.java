package com.valtevik.positron.core;

import com.valtevik.positron.utilities.json.Message;

import java.util.List;

/**
 * The Interface MessageAttachmentsExpander.
 */
public interface MessageAttachmentsExpander {

  /**
   * Expand attachments.
   *
   * @param messages the messages
   * @param actionId the action id
   * @return the list
   * @throws CannotComputeCompletionDetailsException the cannot compute completion details exception
   */
  public List<Message> expandAttachments(List<Message> messages, String actionId) throws CannotComputeCompletionDetailsException;
}
