/*
 * Lets an ordinary list cell renderer be used where an Accessible one is expected. Painting goes
 * unchanged to the wrapped renderer, and the accessible context comes from that renderer when it
 * supports accessibility.
 */
package com.valtevik.positron.plugin.ui;

import java.awt.Component;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Merges the given list cell renderer and the accessibility implementation.
 */
public class ApplicationListCellRendererWrapper implements ListCellRenderer, Accessible {
  /**
   * Wrapped list cell renderer.
   */
  private final ListCellRenderer wrappedRenderer;
  
  /**
   * Constructor.
   * 
   * @param wrappedRenderer Wrapped list renderer.
   */
  public ApplicationListCellRendererWrapper(ListCellRenderer wrappedRenderer) {
    this.wrappedRenderer = wrappedRenderer;
  }
  
  @Override
  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
      boolean cellHasFocus) {
    return wrappedRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
  }

  @Override
  public AccessibleContext getAccessibleContext() {
    if(wrappedRenderer instanceof Accessible) {
      return ((Accessible) wrappedRenderer).getAccessibleContext();
    }
    
    // A wrapped renderer that is not Accessible gives no context, so callers get null here and
    // must handle it.
    return null;
  }
}
