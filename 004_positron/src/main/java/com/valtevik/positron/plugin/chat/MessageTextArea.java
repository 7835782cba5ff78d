/*
 * Read-only, word-wrapping text area with undo/redo support installed. Right-clicking a non-empty
 * text opens a popup menu with Select all, plus Copy when some text is selected.
 */
package com.valtevik.positron.plugin.chat;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.UndoRedoSupportInstaller;
import com.valtevik.positron.plugin.util.IconsLoader;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JTextArea;

import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;
import ro.sync.exml.workspace.api.standalone.ui.PopupMenu;

/**
 * Non-editable message text area that can display the AI response in a panel.
 */
class MessageTextArea extends JTextArea {
  
  /**
   * Constructor.
   */
  public MessageTextArea() {
    super();
    setEditable(false);
    setLineWrap(true);
    setWrapStyleWord(true);
    
    addMouseListener(new EditMenuMouseListener());
    UndoRedoSupportInstaller.install(this);
  }
 

  /**
   * Edit menu popup listener.
   */
  private final class EditMenuMouseListener extends MouseAdapter {
    @Override
    public void mousePressed(MouseEvent e) {
      // Popup triggers come on press on some platforms and on release on others, so both events
      // run the same check.
      mouseReleased(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
      // No menu appears for an empty document.
      if (e.isPopupTrigger() && MessageTextArea.this.getDocument().getLength() > 0) {
        PopupMenu popupMenu = OxygenUIComponentsFactory.createPopupMenu();

        // Copy is offered only when the selection is not empty, meaning its start and end differ.
        if (MessageTextArea.this.getSelectionStart() != MessageTextArea.this.getSelectionEnd()) {
          popupMenu.add(new AbstractAction(Translator.getInstance().getTranslation("Edit_Copy"),
              IconsLoader.loadIcon("/images/Copy16.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
              MessageTextArea.this.copy();
            }
          });
        }
        
        popupMenu.add(new AbstractAction(Translator.getInstance().getTranslation("Select_all")) {
          @Override
          public void actionPerformed(ActionEvent e) {
            MessageTextArea.this.selectAll();
          }
        });

        // The menu opens at the click point, in this text area's coordinates.
        popupMenu.show(MessageTextArea.this, e.getX(), e.getY());
      }
    }
  }
}
