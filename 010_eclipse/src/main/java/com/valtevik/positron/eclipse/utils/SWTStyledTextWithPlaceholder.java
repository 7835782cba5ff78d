package com.valtevik.positron.eclipse.utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * A SWT StyledText that draws a placeholder text when is not focused.
 * 
 */
public class SWTStyledTextWithPlaceholder {
  /**
   * Prompt text color.
   */
  private Color grayColor = Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY);
  /**
   * The styled text instance.
   */
  private StyledText text = null;
  /**
   * Input hint
   */
  private String inputHint;

  /**
   * Constructor.
   * 
   * @param parent The parent.
   * @param placeholder The placeholder.
   * @param lineWrap <code>true</code> to wrap lines.
   * @param scroll <code>true</code> to have a vertical scroll bar.
   */
  public SWTStyledTextWithPlaceholder(Composite parent, String placeholder, boolean lineWrap, boolean scroll) {
    // Border is always on; wrap and vertical scrolling are added only when requested.
    text = new StyledText(parent, SWT.BORDER | (lineWrap ? SWT.WRAP : 0) | (scroll ? SWT.V_SCROLL : 0));
    text.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
    this.inputHint = placeholder;
    text.addPaintListener(new PaintListener() {
      @Override
      public void paintControl(PaintEvent event) {

        // The hint is painted over the control, not inserted as text, so getText() stays empty; it
        // shows only while unfocused and empty.
        if (!SWTStyledTextWithPlaceholder.this.text.isFocusControl() && SWTStyledTextWithPlaceholder.this.text.getText().isEmpty()) {
          // Draw the prompt text
          int x = 2;
          int y = 1;
          event.gc.setForeground(SWTStyledTextWithPlaceholder.this.grayColor);
          event.gc.drawText(SWTStyledTextWithPlaceholder.this.inputHint, x, y);
        }
      }
    });
  }

  /**
   * @return The underlying SWT text.
   */
  public StyledText getWidget() {
    return text;
  }
  
  /**
   * The new hint appears on the next repaint; no redraw is requested here.
   */
  public void setInputHint(String inputHint) {
    this.inputHint = inputHint;
  }
}
