package com.valtevik.positron.eclipse.utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * Label which displays link capabilities.
 *
 */
public abstract class LinkLabel extends Label {

  /**
   * Mouse listener for actions.
   */
  private MouseListener mouseListener = null;

  /**
   * Mouse Track Listener.
   */
  private MouseTrackListener mouseTrackListener = null;

  /**
   * Link label color.
   */
  private Color normalLinkColor;

  /**
   * Link text color on hover.
   */
  private Color hoveredLinkColor;

  /**
   * Constructor.
   * 
   * @param parent
   *          The composite parent.
   * @param text
   *          Label text.
   */
  public LinkLabel(Composite parent, String text) {
    this(parent, text, false);
  }

  /**
   * Constructor.
   * 
   * @param parent
   *          The composite parent.
   * @param text
   *          Label text.
   * @param alignLeft
   *          <code>true</code> to align text to the left.
   */
  public LinkLabel(Composite parent, String text, boolean alignLeft) {
    this(parent, text, alignLeft ? SWT.LEFT : SWT.CENTER);
  }

  /**
   * Constructor.
   * 
   * @param parent
   *          The composite parent.
   * @param text
   *          Label text.
   * @param labelType
   *          The label alignment type.
   */
  public LinkLabel(Composite parent, String text, int labelType) {
    this(parent, text, labelType, false);
  }

  /**
   * Constructor.
   *
   * @param parent
   *          The composite parent.
   * @param text
   *          Label text.
   * @param labelType
   *          The label alignment type.
   * @param showAsLink
   *          <code>true</code> to underline the text.
   */
  public LinkLabel(Composite parent, String text, int labelType, boolean showAsLink) {
    super(parent, labelType);
    setText(text);

    // System colors belong to the Display and must not be disposed here.
    normalLinkColor = Display.getDefault().getSystemColor(SWT.COLOR_DARK_BLUE);
    setForeground(normalLinkColor);
    hoveredLinkColor = Display.getDefault().getSystemColor(SWT.COLOR_BLUE);

    mouseListener = new MouseAdapter() {
      @Override
      public void mouseUp(MouseEvent e) {
        // Only the primary button, number 1, triggers the action, once per click sequence.
        if (e.button == 1 && e.count == 1) {
          Point p = new Point(e.x, e.y);
          // getBounds is in the parent's coordinates while the event is in the label's own, so the
          // origin is moved to 0,0. A release outside the label after a press inside it does
          // nothing.
          Rectangle r = getBounds();
          r.x = 0;
          r.y = 0;
          if (r.contains(p)) {
            performAction();
          }
        }
      }

      @Override
      public void mouseDoubleClick(MouseEvent e) {
        // The first release of a double click has already triggered the action.
      }
    };
    mouseTrackListener = new MouseTrackAdapter() {
      @Override
      public void mouseExit(MouseEvent e) {
        setForeground(normalLinkColor);
        // A null cursor restores the default cursor.
        setCursor(null);
      }

      @Override
      public void mouseEnter(MouseEvent e) {
        setForeground(hoveredLinkColor);
        // Hand cursor and brighter color while hovered, reset on exit.
        setCursor(parent.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
      }
    };
    addMouseListener(mouseListener);
    addMouseTrackListener(mouseTrackListener);
    if (showAsLink) {
      // The underline is a one-pixel line along the bottom row of the label. It is always
      // drawn in the normal color, even while hovered.
      addPaintListener(new PaintListener() {
        
        @Override
        public void paintControl(PaintEvent e) {
          e.gc.setForeground(normalLinkColor);
          Point size = getSize();
          e.gc.drawLine(0, size.y - 1, size.x, size.y - 1);
        }
      });
      
    }

    // Remove listeners on dispose
    addDisposeListener(new DisposeListener() {

      @Override
      public void widgetDisposed(DisposeEvent e) {
        // Both listener fields are set in the constructor, so they are never null here.
        removeMouseListener(mouseListener);
        removeMouseTrackListener(mouseTrackListener);
      }
    });
  }

  @Override
  protected void checkSubclass() {
    // Allow subclass.
  }

  /**
   * Perform an action on link pressed.
   */
  protected abstract void performAction();
}
