package com.valtevik.positron.eclipse.utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Composite;

/**
 * Composite that has the parent - scrolledComposite.
 * 
 *
 */
public class CompositeInsideScroll extends Composite {
  /**
   * Parent of the composite.
   */
  private ScrolledComposite parent;
  
  /**
   * Constructor with parent and style.
   *  
   * @param parent The parent.
   * @param style The style for the component.
   */
  public CompositeInsideScroll(ScrolledComposite parent, int style) {
    super(parent, style);
    this.parent = parent;
  }

  /**
   * Get parent of the composite
   * 
   * @return The scrolledComposite.
   */
  public ScrolledComposite getParentScroll() {
    return parent;
  }
  
  /**
   * Lay out the composite and update the minimum size of the parent scroll.
   */
  public void forceLayout() {
    // layout(true) drops cached child sizes first, so the size computed next reflects the current
    // children.
    layout(true);
    // Sets the scroll's minimum to the preferred size of the content, so scrollbars appear when
    // the content outgrows the viewport.
    parent.setMinSize(computeSize(SWT.DEFAULT, SWT.DEFAULT));
  }
}
