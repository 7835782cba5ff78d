package com.valtevik.positron.plugin;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;
import javax.swing.undo.UndoManager;

/**
 * Adds undo (Ctrl+Z) and redo (Ctrl+Y, Ctrl+Shift+Z) to a text component.
 */
public class UndoRedoSupportInstaller {

  private UndoRedoSupportInstaller() {
  }

  /**
   * Install the undo and redo support. The edits are recorded on the document set when this is
   * called.
   * 
   * @param textComponent The text component.
   */
  public static void install(JTextComponent textComponent) {
    UndoManager undoManager = new UndoManager();
    textComponent.getDocument().addUndoableEditListener(undoManager);
    int menuMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
    textComponent.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, menuMask), "undo");
    textComponent.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, menuMask), "redo");
    textComponent.getInputMap(JComponent.WHEN_FOCUSED).put(
        KeyStroke.getKeyStroke(KeyEvent.VK_Z, menuMask | InputEvent.SHIFT_DOWN_MASK), "redo");
    textComponent.getActionMap().put("undo", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (undoManager.canUndo()) {
          undoManager.undo();
        }
      }
    });
    textComponent.getActionMap().put("redo", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (undoManager.canRedo()) {
          undoManager.redo();
        }
      }
    });
  }
}
