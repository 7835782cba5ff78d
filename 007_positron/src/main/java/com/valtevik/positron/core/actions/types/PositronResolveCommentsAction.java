package com.valtevik.positron.core.actions.types;

import com.valtevik.positron.core.AICompletionDetailsProvider;
import com.valtevik.positron.core.actions.MessagePresenter;
import com.valtevik.positron.core.actions.OperationSemaphoreHandler;
import com.valtevik.positron.core.chat.ChatInteractor;
import com.valtevik.positron.core.progress.OperationProgressPresenter;
import com.valtevik.positron.utilities.json.ActionParam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Action that rewrites the selected content so that it resolves the given review comments. The
 * comments are passed to the AI as the "comments" parameter.
 */
public class PositronResolveCommentsAction extends PositronAIActionBase {
  
  /**
   * The name of the parameter that holds the comments.
   */
  static final String COMMENTS_PARAM_NAME = "comments";
  
  /**
   * The comments to resolve.
   */
  private String commentsToBeResolved;

  public PositronResolveCommentsAction(BaseActionInteractor actionInteractor,
      AICompletionDetailsProvider aiCompletionProvider, MessagePresenter messagePresenter, ChatInteractor chatInteractor,
      OperationSemaphoreHandler operationSemaphoreHandler, OperationProgressPresenter statusPanel) {
    super(actionInteractor, aiCompletionProvider, messagePresenter, chatInteractor, operationSemaphoreHandler, statusPanel);
  }
  
  /**
   * @param comments The comments to resolve when the action runs next.
   */
  public void setCommentsToBeResolved(String comments) {
    this.commentsToBeResolved = comments;
  }
  
  @Override
  protected Map<String, String> getExpandedActionSpecificParms(List<ActionParam> actionParams)
      throws ActionSpecificParamsExpandingException {
    Map<String, String> params = new HashMap<>(super.getExpandedActionSpecificParms(actionParams));
    if (commentsToBeResolved != null) {
      params.put(COMMENTS_PARAM_NAME, commentsToBeResolved);
    }
    return params;
  }
}
