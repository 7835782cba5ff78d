package com.valtevik.positron.plugin.ui;

import com.valtevik.positron.plugin.util.UIUtil;

import java.awt.Graphics;

import ro.sync.exml.workspace.api.standalone.ui.TextField;

public class TextFieldWithPlaceHolder extends TextField {
  /** Default placeholder text */
  private final String placeHolder;
  /**
   * When true, the placeholder stays visible while the field has focus and is empty.
   */
  private boolean showFocusHint;

  /**
   * Creates a TextField with a vanishing placeholder text
   * @param placeHolder Text field default place holder
   */
  public TextFieldWithPlaceHolder(final String placeHolder) {
    this(placeHolder, false);
  }

  /**
   * Creates a TextField with a vanishing placeholder text
   * @param placeHolder Text field default place holder
   * @param showFocusHint shows the place holder hint also when the text box is focused
   */
  public TextFieldWithPlaceHolder(final String placeHolder, boolean showFocusHint) {
    super();
    this.placeHolder = placeHolder;
    this.showFocusHint = showFocusHint;
  }

  /**
   * Drawing the placeholder if the component is empty and is not focused yet.
   */
  @Override
  public void paint(final Graphics g) {
    super.paint(g);
    // A null or empty placeholder is never drawn.
    boolean isPlaceHolderDrawable = placeHolder != null && !"".equals(placeHolder); 
    // A disabled field shows no placeholder at all.
    if (this.isEnabled()) {
      if (this.isFocusOwner()) {
        // While focused, the hint is drawn only if showFocusHint was requested.
        if (showFocusHint && isPlaceHolderDrawable && getText().isEmpty()) {
          UIUtil.drawMultiLinePlaceholder(this, g, placeHolder);
        }
      } else {
        if (isPlaceHolderDrawable && getText().isEmpty()) {
          UIUtil.drawMultiLinePlaceholder(this, g, placeHolder);
        } else {
          this.repaint();
        }
      }
    }
  }
  
}
