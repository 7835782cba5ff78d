package com.valtevik.positron.plugin.chat;

import java.awt.event.MouseListener;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.JPopupMenu;
import javax.swing.JTextArea;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * Creates text areas that render messages.
 */
public class MessageTextAreaCreator {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(MessageTextAreaCreator.class.getName());

  /**
   * Private constructor.
   */
  private MessageTextAreaCreator() {
    throw new UnsupportedOperationException("Instantiation of this class is not allowed!");
  }

  /**
   * Create a text area that renders HTML rich-text messages received in the chat.
   * 
   * @return the text area.
   */
  public static JTextArea createMessageTextArea() {
    return createMessageTextArea("text/html", true);
  }

  /**
   * Create a text area that renders messages with a specified content type (especially for
   * syntax highlighting, but also for rich-text awareness).
   * 
   * @param contentType A Content Type for which syntax highlighting should be applied.
   * @param fallbackToPlainTextArea <code>true</code> to fallback to a plain text area if the
   * two-argument <code>OxygenUIComponentsFactory.createTextArea</code> method is not available.
   * 
   * @return the text area.
   */
  public static JTextArea createMessageTextArea(String contentType, boolean fallbackToPlainTextArea) {
    JTextArea msgArea = null;
    try {
      // Looked up by reflection so this class still loads when the two-argument factory method is
      // absent; any failure, including its absence, falls into the catch branch.
      Method createTextArea = OxygenUIComponentsFactory.class.getMethod("createTextArea", String.class, boolean.class);
      // Static method, so the target is null; the flag argument is always passed as false.
      msgArea = (JTextArea) createTextArea.invoke(null, contentType, false);
    } catch (Throwable e) {
      // When fallback is off, the one-argument factory method still applies the requested content
      // type.
      msgArea = fallbackToPlainTextArea ? new MessageTextArea() : 
        OxygenUIComponentsFactory.createTextArea(contentType);
    }
    msgArea.setEditable(false);
    msgArea.setLineWrap(true);
    msgArea.setWrapStyleWord(true);
    
    // Make links clickable
    LinkClickInstaller.addLinkClickListener(msgArea);
    
    return msgArea;
  }
  /**
   * Remove the possibly wrongly added edit menu popup listener.
   * 
   * @param messageTextArea The text area.
   */
  public static void removeBasePopupMenuListener(JTextArea messageTextArea) {
    try {
      MouseListener[] allListeners = messageTextArea.getMouseListeners();
      if (allListeners != null) {
        for (MouseListener mouseListener : allListeners) {
          boolean isPopup = false;
          Class clazz = mouseListener.getClass();
          // Test for a listener that holds a field of type 'JPopupMenu'.
          // we want to be generic and don't bother if this is our listener or not as long as
          // the JTextArea doesn't have multiple edit menus/actions.
          Field[] allFields = clazz.getDeclaredFields();
          if (allFields != null) {
            for (Field fld : allFields) {
              fld.setAccessible(true);
              // A listener counts as a popup listener if its own class declares a JPopupMenu field
              // or subtype; inherited fields are not inspected.
              if (JPopupMenu.class.isAssignableFrom(fld.getType())) {
                isPopup = true;
                break;
              }
            }
          }

          if (isPopup) {
            messageTextArea.removeMouseListener(mouseListener);
            // Only the first matching listener is removed; any later ones stay.
            return;
          }
        }
      }
    } catch (Throwable ex) {
      // Reflection failures are only logged; the text area keeps its listeners.
      LOGGER.error(ex.getMessage(), ex);
    }
  }
}
