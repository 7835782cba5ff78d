package com.valtevik.positron.eclipse.utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

/**
 * Text component that draws a placeholder text when not focused.
 * 
 */
public class SWTTextFieldWithPlaceholder extends Text {
  /**
   * Prompt text color.
   */
  private Color grayColor = Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY);
  
  /**
   * Constructor.
   * 
   * @param parent The parent.
   * @param style The style.
   * @param placeholder The placeholder.
   */
  public SWTTextFieldWithPlaceholder(Composite parent, int style, String placeholder) {
    super( parent, style );
    addPaintListener( new PaintListener() {
      /**
       * Draw the prompt text.
       */
      @Override
      public void paintControl( PaintEvent event )
      {
        // A null placeholder turns hint drawing off; otherwise it shows only while unfocused and
        // empty.
        if( placeholder != null && !isFocusControl() && getText().isEmpty() ) {
          // Draw the prompt text
          int x = 2;
          int y = 1;
          event.gc.setForeground( grayColor );
          event.gc.drawText(placeholder, x, y);
        }
      }
    });
  }

  /**
   * SWT rejects subclasses of Text unless checkSubclass is overridden; the empty body permits this
   * class.
   */
  @Override
  protected void checkSubclass() {
    // Allow subclassing
  }
}
