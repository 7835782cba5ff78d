package com.valtevik.positron.eclipse.utils;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * Combo that creates and owns a JFace ComboViewer bound to itself. The field named parent holds
 * that viewer.
 */
public class ComboWithViewer extends Combo {
  
  /**
   * The viewer.
   */
  private ComboViewer parent = null;
  
  /**
   * Combo with viewer
   * 
   * @param parent The parent composite.
   * @param style The combo style.
   */
  public ComboWithViewer(Composite parent, int style) {
    super(parent, style);
    // Created after super() so that the viewer wraps a combo that already exists.
    this.parent = new ComboViewer(this);
  }
  
  /**
   * Get the viewer.
   * 
   * @return The viewer
   */
  public ComboViewer getComboViewer() {
    return parent;
  }

  @Override
  protected void checkSubclass() {
    // Allow subclass.
  }
}
