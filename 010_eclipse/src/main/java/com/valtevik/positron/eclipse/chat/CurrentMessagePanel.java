package com.valtevik.positron.eclipse.chat;

import com.valtevik.positron.core.util.TextUtils;
import com.valtevik.positron.eclipse.utils.SWTUtils;

import java.util.List;
import java.util.Optional;

import javax.swing.AbstractAction;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Panel related to current message, for typing and sending it.
 */
@Slf4j
public class CurrentMessagePanel extends ChatMessageResponseWithActionsPanel {

  /**
   * Response message panel.
   */
  private final ResponseMessagePanel responseMessagePanel;
 
  /**
   * Constructor.
   * 
   * @param parent The parent component
   * @param optionalModelResponse The model response, if any
   */
  public CurrentMessagePanel(Composite parent, Optional<String> optionalModelResponse) {
    // responseMessagePanel is still null while the super constructor runs.
    super(parent);
    
    responseMessagePanel = new ResponseMessagePanel(this, optionalModelResponse);
    
    // Set the background color.
    SWTUtils.setBackground(this, Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
  }
 

  @Override
  public void setAdditionalMenuActions(List<AbstractAction> actions) {
    // The guard covers calls made before the field is assigned, such as any that happen during the
    // super constructor.
    if(responseMessagePanel != null) {
      responseMessagePanel.updatePopupActions(actions);
    }
  }

  /**
   * @return the message content.
   */
  @Override
  public String getChatMessageContent() {
    // A non-blank selection wins. An empty or blank selection falls back to the whole text.
    // Returns null only if there is no response panel.
    String toReturn = null;
    if(responseMessagePanel != null) {
      toReturn = responseMessagePanel.getSelectedText();
      if (TextUtils.isNullOrBlank(toReturn)) {
        toReturn = responseMessagePanel.getText();
      }
    }
    return toReturn;
  }
  

  /**
   * Gets the response message panel.
   * 
   * @return The response message panel
   */
  public ResponseMessagePanel getResponseMessagePanel() {
    return responseMessagePanel;
  }
}
