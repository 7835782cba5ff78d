package com.valtevik.positron.plugin.chat;

/**
 * A message panel of the conversation that can be edited, regenerated or navigated between its
 * versions.
 */
public interface ChatMessageResponseWithActionsPanelInterface {
}
