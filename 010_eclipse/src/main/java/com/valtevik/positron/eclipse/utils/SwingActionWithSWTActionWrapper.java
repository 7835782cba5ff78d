package com.valtevik.positron.eclipse.utils;

import javax.swing.AbstractAction;

import org.eclipse.jface.action.Action;

/**
 * AbstractAction that can be converted to an SWT Action.
 * 
 */
public abstract class SwingActionWithSWTActionWrapper extends AbstractAction {

  /**
   * The SWT action.
   */
  private final Action wrapper;

  /**
   * Constructor. The action has no icon.
   * 
   * @param name The name.
   */
  public SwingActionWithSWTActionWrapper(String name) {
    this(name, null);
  }

  /**
   * Constructor.
   * 
   * @param name     The name.
   * @param iconName The icon name.
   */
  public SwingActionWithSWTActionWrapper(String name, String iconName) {
    // super(name) already calls the overridden putValue while wrapper is unset; this works only
    // because NAME falls into the default branch.
    super(name);
    this.wrapper = new Action(name) {
      @Override
      public void run() {
        // The SWT action passes a null event, so actionPerformed in subclasses must handle null.
        SwingActionWithSWTActionWrapper.this.actionPerformed(null);
      }
    };
    this.wrapper.setImageDescriptor(IconsLoader.loadIcon(iconName));
  }

  /**
   * Intercept putValue in order to update the SWT action.
   * 
   * @param key      The key.
   * @param newValue The new value.
   */
  @Override
  public void putValue(String key, Object newValue) {
    // Short description becomes the SWT label, long description the tooltip; other keys are kept
    // only on the Swing side. A null key makes the switch throw NullPointerException.
    switch (key) {
    case SHORT_DESCRIPTION:
      wrapper.setText((String) newValue);
      break;
    case LONG_DESCRIPTION:
      wrapper.setToolTipText((String) newValue);
      break;
    default:
      break;
    }
    super.putValue(key, newValue);
  }
  
  /**
   * @return The SWT action wrapper for this action.
   */
  public Action getWrapperSWTAction() {
    return wrapper;
  }
}
