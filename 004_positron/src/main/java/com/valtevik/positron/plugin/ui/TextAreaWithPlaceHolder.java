package com.valtevik.positron.plugin.ui;

import com.valtevik.positron.plugin.UndoRedoSupportInstaller;
import com.valtevik.positron.plugin.util.UIUtil;

import java.awt.Graphics;

import javax.swing.JTextArea;
import javax.swing.JToolTip;

import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * A text area that shows a placeholder while it is empty and unfocused, with undo and redo
 * support.
 */
public class TextAreaWithPlaceHolder extends JTextArea {

  /* 
   * Default place holder
   */
  private final String placeHolder;

  /**
   * Default Constructor
   * @param placeHolder Text area default place holder or <code>null</code>
   */
  public TextAreaWithPlaceHolder(final String placeHolder) {
    super();
    this.placeHolder = placeHolder;
    // Undo and redo support is installed as the component is built.
    UndoRedoSupportInstaller.install(this);
  }

  /**
   * @see javax.swing.JComponent#createToolTip()
   */
  @Override
  public JToolTip createToolTip() {
    // Install a tooltip able to display multiple lines.
    return OxygenUIComponentsFactory.installMultilineTooltip(this);
  }

  /**
   * Drawing the placeholder if the component is empty and is not focused yet
   */
  @Override
  public void paint(final Graphics g) {
    super.paint(g);
    // The placeholder is drawn over the normal painting only when the area is enabled, unfocused
    // and empty.
    if (this.isEnabled() && !this.isFocusOwner() && getText().isEmpty()) {
      UIUtil.drawMultiLinePlaceholder(this, g, placeHolder);
    } else {
      this.repaint();
    }
  }

}
