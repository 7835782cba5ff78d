package com.valtevik.positron.connector.openai;

import com.valtevik.positron.api.connector.AIConnectionException;
import com.valtevik.positron.api.connector.AIService;
import com.valtevik.positron.api.connector.dto.CompletionChunk;
import com.valtevik.positron.api.connector.dto.CompletionRequest;
import com.valtevik.positron.api.connector.dto.CompletionResponse;
import com.valtevik.positron.api.connector.dto.ModerationRequest;
import com.valtevik.positron.core.util.attach.MessageAttachmentUtils;

import java.util.concurrent.Flow;

/**
 * Provides AI services by delegating to either a text-based or vision AI service,
 * depending on whether the request contains image attachments.
 */
public class CompoundAIService implements AIService {

    /**
     * The text-based AI service.
     */
    private MSOpenAIService msAIService;

    /**
     * The vision-based AI service (for multimodal image+text completions).
     */
    private MSOpenAIService msAIVisionService;

    /**
     * Creates a {@link CompoundAIService}.
     * @param msAIService The text-based AI service.
     * @param msAIVisionService The vision-based AI service
     */
    public CompoundAIService(MSOpenAIService msAIService, MSOpenAIService msAIVisionService) {
        this.msAIService = msAIService;
        this.msAIVisionService = msAIVisionService;
    }

    @Override
    public CompletionResponse getCompletion(CompletionRequest completionRequest) throws AIConnectionException {
        // Only image attachments switch to the vision service. Every other request, including one
        // with other kinds of attachments, goes to the text service.
        if(MessageAttachmentUtils.hasImageAttachments(completionRequest.getMessages())) {
            return msAIVisionService.getCompletion(completionRequest);
        }
        return msAIService.getCompletion(completionRequest);
    }

    @Override
    public boolean isRequiringApplyingModeration() {
        // Moderation always follows the text service, whichever service would handle the
        // completion.
        return msAIService.isRequiringApplyingModeration();
    }

    @Override
    public boolean applyModeration(ModerationRequest moderationRequest) throws AIConnectionException {
        // Moderation requests never reach the vision service, even for requests that carry images.
        return msAIService.applyModeration(moderationRequest);
    }
    
    @Override
    public Flow.Publisher<CompletionChunk> getCompletionFlux(CompletionRequest completionRequest) {
        // Keep this routing rule identical to getCompletion, so streamed and blocking requests
        // with the same messages reach the same service.
        if (MessageAttachmentUtils.hasImageAttachments(completionRequest.getMessages())) {
            return msAIVisionService.getCompletionFlux(completionRequest);
        }
        return msAIService.getCompletionFlux(completionRequest);
    }
 
}
