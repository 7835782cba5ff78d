package com.valtevik.positron.eclipse.chat;

import com.valtevik.positron.core.util.TextUtils;
import com.valtevik.positron.eclipse.utils.CompositeInsideScroll;
import com.valtevik.positron.eclipse.utils.SWTUtils;
import com.valtevik.positron.eclipse.utils.SwingActionWithSWTActionWrapper;
import com.valtevik.positron.plugin.chat.ChatScrollUpdater;
import com.valtevik.workspace.api.eclipse.OxygenEclipseUIComponentsFactory;

import java.util.List;

import javax.swing.AbstractAction;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;

/**
 * The component displaying a response message.
 */
@Slf4j
public class ResponseMessageComponent extends Composite {

  /**
   * The rendered content of the message.
   */
  private final SourceViewer messageTextArea;
  /**
   * The detected content type.
   */
  private String detectedContentType = null;
  
  /**
   * The context menu of the message text area.
   */
  private MenuManager textAreaChatMessageMenu = new MenuManager("#popupMenu");
  
  /**
   * Set by updatePopupActions. The context menu reads it every time it opens on a message that is
   * not blank.
   */
  private List<AbstractAction> actions;

  /**
   * Constructor.
   * 
   * @param parent The parent component.
   */
  public ResponseMessageComponent(Composite parent) {
    super(parent, SWT.NONE);
    GridLayout layout = new GridLayout(1, false);
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    this.setLayout(layout);
    this.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
    
    log.info("Create response component.");
    
    messageTextArea = OxygenEclipseUIComponentsFactory.createSourceViewer(this, "text/html", 
        true, 
        true,
        false, 
        false,
        false);  
    // Give the text area the panel's background so the message blends into the conversation.
    messageTextArea.getTextWidget().setBackground(this.getBackground());
    GridData data = new GridData(GridData.FILL, GridData.FILL, true, false);
    // These are the starting hints only. changeCTAndEnlargeArea replaces the 20 pixel height with
    // the measured text height.
    data.widthHint = 150;
    data.heightHint = 20;
    messageTextArea.getTextWidget().setLayoutData(data);
    
    Menu menu = textAreaChatMessageMenu.createContextMenu(messageTextArea.getTextWidget());
    
    textAreaChatMessageMenu.addMenuListener(new IMenuListener() {
      public void menuAboutToShow(IMenuManager manager) {
        // Rebuild the menu from the current actions each time it opens, so stale or duplicate
        // entries never accumulate.
        manager.removeAll();
        
        // A blank message gets an empty menu.
        if (!messageTextArea.getDocument().get().isBlank()) {
          for (AbstractAction action : actions) {
            // Only actions that carry an SWT wrapper can be added to the JFace menu. Other actions
            // are skipped.
            if (action instanceof SwingActionWithSWTActionWrapper) {
              manager.add(((SwingActionWithSWTActionWrapper)action).getWrapperSWTAction());
            }
          }
        }
      }
    });
    
    messageTextArea.getTextWidget().setMenu(menu);
  }
  
  /**
   * Clear the current response.
   */
  public void clearCurrentResponse() {
    if (messageTextArea != null) {
      messageTextArea.getDocument().set("");
      if (detectedContentType != null && !"text/html".equals(detectedContentType)) {
        OxygenEclipseUIComponentsFactory.changeContentType(messageTextArea, "text/html");
      }
    }
    detectedContentType = null;
  }
  
  /**
   * Hook for updating the model label. Does nothing in this component.
   */
  public void updateModelLabel() {
  }
  
  /**
   * Append a response chunk.
   * 
   * @param messageChunk A piece of the message.
   * @param scrollUpdater Updater of scrolls.
   */
  public void appendChunk(String messageChunk, ChatScrollUpdater scrollUpdater) {
    IDocument document = messageTextArea.getDocument();
    try {
      // Replacing zero characters at the end of the document appends the chunk without removing
      // anything.
      document.replace(document.getLength(), 0, messageChunk);
    } catch (Throwable e) {
      // A failed append is only logged. The caret, size and scroll updates below still run.
      log.error(e.getMessage(), e);
    }
    messageTextArea.getTextWidget().setCaretOffset(messageTextArea.getDocument().getLength());

    changeCTAndEnlargeArea();
    
    // Force a layout on the nearest enclosing CompositeInsideScroll only, so the new height
    // propagates to the scrolled conversation.
    Control parent = this.getParent();
    while (parent != null) {
      if (parent instanceof CompositeInsideScroll) {
        ((CompositeInsideScroll) parent).forceLayout();
        break;
      }
      parent = parent.getParent();
    }
    
    // Deferred so that scrolling runs after the layout pass has applied the new size.
    Display.getDefault().asyncExec(() -> {
      SWTUtils.scrollToVisible(this);
      if (scrollUpdater != null) {
        scrollUpdater.componentAddedToConversationThread();
      }
    });
  }

  /**
   * Changes the content type according to the content of the assistant's message and 
   * increases the render area so that we can see the entire message.
   */
  private void changeCTAndEnlargeArea() {
    // Detection repeats on every call until it yields a non-null type, then it is redone only
    // after a clear.
    // The viewer already starts as "text/html", so that type needs no change.
    if (detectedContentType == null) {
      // Try to detect the content type from the text received so far.
      String text = messageTextArea.getDocument().get();
      detectedContentType = TextUtils.getDetectedContentType(text);
      if (detectedContentType != null &&
          !"text/html".equals(detectedContentType)) {
          OxygenEclipseUIComponentsFactory.changeContentType(messageTextArea, detectedContentType);
      }
    }
    
    // Re-highlight the text.
    messageTextArea.refresh();
    
    // Increases the size of the rendering panel so that the entire message can be seen without scrolling inside this message, but by scrolling through 
    // all the messages.
    if (messageTextArea.getTextWidget() != null) {
      // Measure the height the text needs at the widget's current width. The height hint then
      // removes the inner scrolling.
      Point sizeHint = messageTextArea.getTextWidget().computeSize(messageTextArea.getTextWidget().getSize().x, SWT.DEFAULT);
      GridData data = new GridData(GridData.FILL, GridData.FILL, true, false);
      data.widthHint = 150;
      data.heightHint = sizeHint.y;
      messageTextArea.getTextWidget().setLayoutData(data);
    }
  }
  
  /**
   * @return Returns the current selection.
   */
  public String getSelectedText() {
    String selectedText = messageTextArea.getTextWidget().getSelectionText();
    return selectedText;
  }
  
  /**
   * Finalize message receiving.
   */
  public void finalizeResponse() {
    // A message with no document has nothing to resize.
    if (messageTextArea.getDocument() == null) {
      return;
    }
    
    changeCTAndEnlargeArea();
  }
  
  /**
   * Update the popup actions.
   * 
   * @param actions The new actions.
   */
  public void updatePopupActions(List<AbstractAction> actions) {
    this.actions = actions;
  }

  /**
   * @return The message text, or an empty string if there is no document.
   */
  public String getText() {
    String text = "";
    if (messageTextArea.getDocument() != null) {
      text = messageTextArea.getDocument().get();
    }
    
    return text;
  }
}
