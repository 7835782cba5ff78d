package com.valtevik.positron.eclipse.chat;

import com.valtevik.positron.plugin.chat.ChatMessage;
import com.valtevik.positron.plugin.chat.MessageUpdater;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * This class supports message editing
 */
@Slf4j
public class EditableMessagePanel extends MessagePanel {

  /**
   * Top panel with the controls for editing a message
   */
  private EditableMessageTopSubPanel editableMessageTopSubPanel;
  
  /** 
   * Constructor
   * 
   * @param parent The parent component
   * @param chatMessage Keeps the message
   * @param updateMessageUI Updates the chat
   */
  public EditableMessagePanel(Composite parent, 
      ChatMessage chatMessage, 
      MessageUpdater updateMessageUI) {
    // editableMessageTopSubPanel has no field initializer, so a value set by createTopSubComponent
    // during this super call is kept. An initializer would reset it to null after super returns.
    super(parent, chatMessage, updateMessageUI);
    log.info("This is editable...");
    
    // Will set the text component in edit mode when it's needed
    editableMessageTopSubPanel.setMessageContentTextArea(messageContentTextArea);
  }
  
  @Override
  protected Control createTopSubComponent() {
    
    // Runs while the superclass is still being constructed, so fields of this class other than
    // those assigned here are not yet set.
    editableMessageTopSubPanel = new EditableMessageTopSubPanel(this, 
        messageUpdater, getRoleLabel());
    return editableMessageTopSubPanel;
  }

  public void cancelEdit() {
    if(editableMessageTopSubPanel != null) {
      // syncExec blocks until the UI thread has cancelled editing. On the UI thread itself it runs
      // immediately.
      Display.getDefault().syncExec(
          () -> {
            editableMessageTopSubPanel.cancelEditing();
          }
      );
    }
  }
  
  public void setEditableMessageToolbarEnabled(boolean enabled) {
    if(editableMessageTopSubPanel != null) {
      Display.getDefault().syncExec(
          () -> {
            // The navigation level is computed inside the UI runnable, at the time the toolbar is
            // updated.
            editableMessageTopSubPanel.updateUiForLevels(
                messageUpdater.computeNavigationLevel(this), 
                enabled
                );
          }
      );
    }
  }

  public boolean isMessageBeingEdited() {
    // False when the top panel was never created.
    return editableMessageTopSubPanel != null && editableMessageTopSubPanel.isMessageBeingEdited();
  }
}
