package com.valtevik.positron.eclipse.chat;

import com.google.common.base.Optional;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.eclipse.utils.CompositeInsideScroll;
import com.valtevik.positron.eclipse.utils.IconsLoader;
import com.valtevik.positron.eclipse.utils.SWTUtils;
import com.valtevik.positron.plugin.chat.ChatMessageNavigationLevel;
import com.valtevik.positron.plugin.chat.MessageUpdater;
import com.valtevik.positron.plugin.chat.actions.BranchNavigator;

import java.util.function.Supplier;

import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * This is the top panel that contains the component used to navigate among siblings.
 * And the component that edits the message thet's displayed.
 * 
 * 
 */
public class EditableMessageTopSubPanel extends Composite {
  
  /**
   * Service used to edit messages from the conversation.
   */
  private MessageUpdater messageUpdater;
  
  /**
   * The component where this one is placed.
   */
  private EditableMessagePanel parentComponent;
  
  /**
   * The button used to start editing the message. 
   */
  private ToolItem editMessageButton;
  /**
   * The image holds a native SWT resource, so it is created once per panel and released when the
   * panel is disposed.
   */
  private Image editChatImage = IconsLoader.loadIcon("/images/EditChat16.png").createImage();
  
  /**
   * The message content area where you edit the message. 
   */
  private SourceViewer messageContentTextArea;
  
  /**
   * The button used to submit the message that was edited.
   */
  private Button submitEditButton;
  
  /**
   * The button used to cancel the editing of the message.
   */
  private Button cancelEditButton;
  
  /**
   * The panel that contains the 2 buttons used to edit the message.
   */
  private Composite submitAndCancelEditPanel;

  /**
   * Snapshot of the document text taken when editing starts. cancelEditing() writes it back into
   * the text area.
   */
  private String messageBeforeStartingEdit;
  /**
   * Set to true when the edit button is pressed and back to false after submit or cancel. Other
   * panels read it through getMessageThatWasBeingEdited() so that only one message is edited at a
   * time.
   */
  private boolean isMessageBeingEdited;

  
  /**
   * Panel inside the containng panel used to switch among siblings.
   */
  private ChatMessageNavigationWidget chatMessageNavigationWidget;

  /**
   * Constructor.
   *
   * @param parentComponent The component where this one is placed.
   * @param messageUpdater     Service used to edit messages from the conversation.  
   * @param roleLabelText    The text that contains the role of the author of the message.
   */
  public EditableMessageTopSubPanel(EditableMessagePanel parentComponent, MessageUpdater messageUpdater,
      String roleLabelText) {
    super(parentComponent, SWT.NONE);
    this.parentComponent = parentComponent;
    this.messageUpdater = messageUpdater;
    // A dispose listener runs also when the panel is disposed through its parent.
    addDisposeListener(e -> editChatImage.dispose());
    
    // Three columns, filled in creation order: the role label, the navigation widget and the edit
    // toolbar.
    GridLayout topMessageComponentLayout = new GridLayout(3, false);
    topMessageComponentLayout.marginHeight = 0;
    topMessageComponentLayout.marginWidth = 0;
    setLayout(topMessageComponentLayout);
    
    
    // Role label
    Control roleLabel = SWTUtils.createLabelBold(this, roleLabelText);
    roleLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

    
    // Message navigation panel
    chatMessageNavigationWidget = 
        new ChatMessageNavigationWidget(this, 
            new Supplier<BranchNavigator>() {
              
              // A new navigator is built on each call. It keeps no state, so every instance
              // forwards to the same updater and panel.
              @Override
              public BranchNavigator get() {
                return new BranchNavigator() {
                  
                  @Override
                  public void right() {
                    // true selects the next sibling, false the previous one.
                    messageUpdater.selectSiblingMessage(parentComponent, true);
                  }
                  
                  @Override
                  public void left() {
                    messageUpdater.selectSiblingMessage(parentComponent, false);
                  }
                };
              }
            });
    // Only this cell grabs extra width, which pushes the navigation widget and the toolbar to the
    // right edge.
    GridData chatMessageNavigationWidgetLayout = new GridData(SWT.RIGHT, SWT.CENTER, true, false);
    chatMessageNavigationWidget.setLayoutData(chatMessageNavigationWidgetLayout);
    
    ToolBar tb = new ToolBar(this, SWT.FLAT);
    tb.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
    
    editMessageButton = new ToolItem(tb, SWT.PUSH);
    editMessageButton.setImage(editChatImage);
    editMessageButton.setToolTipText(Translator.getInstance().getTranslation("Edit"));
    
    editMessageButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        //Cancel an edit that was already opened:
        Optional<EditableMessagePanel> messageThatWasBeingEdited = getMessageThatWasBeingEdited();
        // Closes the first panel in the same container that reports an edit in progress, so two
        // edit sessions never stay open together.
        if(messageThatWasBeingEdited.isPresent()) {
          messageThatWasBeingEdited.get().cancelEdit();
        }
        
        isMessageBeingEdited = true;
        // Requires setMessageContentTextArea() to have been called. The snapshot is taken before
        // the area becomes editable.
        messageBeforeStartingEdit = messageContentTextArea.getDocument().get();
        submitAndCancelEditPanel = createSubmitAndCancelEditPanel();

        //Enable our edit:
        messageContentTextArea.setEditable(true);
        // The layout and the focus change are deferred until the current selection event has
        // returned and the new buttons panel exists.
        Display.getDefault().asyncExec(()->{
          refreshGUI();
          messageContentTextArea.getTextWidget().setFocus();

        });
        
      }
    });
  }

  /**
   * The enabled flag controls the navigation widget and the edit button together.
   */
  public void updateUiForLevels(ChatMessageNavigationLevel navigationLevel, boolean enabled) {
    //Update the navigation widget:
    chatMessageNavigationWidget.updateUiForLevels(navigationLevel, enabled);
    
    //Update the edit button
    editMessageButton.setEnabled(enabled);
  }
  
  /**
   * Creates the submit and cancel panel buttons.
   * 
   * @return The submit and cancel panel buttons. It is presented at the bottom of the editing area when the user 
   *         for editing a message.
   */
  private Composite createSubmitAndCancelEditPanel() {
    // The panel is added to parentComponent, not to this panel, so it appears below the message
    // area. It has two columns: Submit on the left and Cancel on the right.
    Composite buttonsPanel = SWTUtils.createGridComposite(parentComponent, 2, 0, 5);
    buttonsPanel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    
    submitEditButton = SWTUtils.createPushButton(buttonsPanel, Translator.getInstance().getTranslation("Submit"));
    submitEditButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
    submitEditButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Surrounding whitespace is removed before the edited text is submitted.
        String editedText = messageContentTextArea.getDocument().get().trim();
        messageUpdater.submitEditedMessage(parentComponent, editedText);
        refreshGUI();
        
        isMessageBeingEdited = false;
      }
    });

    cancelEditButton = SWTUtils.createPushButton(buttonsPanel, Translator.getInstance().getTranslation("Cancel"));
    cancelEditButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
    cancelEditButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Restores the snapshot, disposes the buttons and clears the flag. The flag is cleared
        // again afterwards, here in the listener.
        cancelEditing();
        isMessageBeingEdited = false;
      }
    });
    
    
    // Matches the parent's background so the buttons blend into the message.
    SWTUtils.setBackground(buttonsPanel, parentComponent.getBackground());
    refreshGUI();
    return buttonsPanel;
  }

  
  /**
   * Cancel the editing that was in progress.
   */
  public void cancelEditing() {
    // Valid only while an edit is open. The snapshot and the buttons panel are both set when the
    // edit button is pressed.
    messageContentTextArea.getDocument().set(messageBeforeStartingEdit);
    messageContentTextArea.setEditable(false);
    
    //Destroy the buttons:
    submitAndCancelEditPanel.dispose();
    // Cleared so the disposed composite is never reached through this field again.
    submitAndCancelEditPanel = null;

    //IMPORTANT: Force gui rebuild.
    refreshGUI();
    
    isMessageBeingEdited = false;
  }
  
  
  @Override
  public String toString() {
    return chatMessageNavigationWidget.toString();
  }

  
  /**
   * 
   * @return <code>true</code> if the message contained by the parent component is currently being edited.
   */
  public boolean isMessageBeingEdited() {
    return isMessageBeingEdited;
  }

  
  /**
   * @return The message that was being edited at the same time as this message.
   * <code>Optional.absent()</code> if no message was being edited.
   */
  private Optional<EditableMessagePanel> getMessageThatWasBeingEdited() {
    // This is Guava's Optional, so the empty value is absent() rather than empty().
    Optional<EditableMessagePanel> toReturn = Optional.absent();

    // Scans every child of the container that holds parentComponent, parentComponent included, and
    // stops at the first one being edited.
    Control[] components = parentComponent.getParent().getChildren();
    for(Control component : components) {
      if(component instanceof EditableMessagePanel) {
        EditableMessagePanel editableMessagePanel = (EditableMessagePanel) component;
        if(editableMessagePanel.isMessageBeingEdited()) {
          toReturn = Optional.of(editableMessagePanel);
          break;
        }
      }
    }
    
    return toReturn;
  }
  
  
  /**
   * Forces to the view to rebuilt and take into account any changes in it's status.
   */
  private void refreshGUI() {

    // Skips relayout once the parent is gone. The container must be a CompositeInsideScroll,
    // otherwise the cast fails.
    if (!parentComponent.isDisposed()) {
      ((CompositeInsideScroll) parentComponent.getParent()).forceLayout();
    }
    
  }

  
  /**
   * @param messageContentTextArea Text area component that displays the message.
   */
  public void setMessageContentTextArea(SourceViewer messageContentTextArea) {
    // Must be called before the edit button is used, because the edit and submit handlers read
    // this field.
    this.messageContentTextArea = messageContentTextArea;
  }
}
