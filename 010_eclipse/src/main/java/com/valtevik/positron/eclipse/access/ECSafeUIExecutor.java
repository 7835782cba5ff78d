/*
 * Runs tasks on the default SWT display thread: syncExec blocks the caller until the task
 * finishes, and asyncExec queues it and returns.
 */
package com.valtevik.positron.eclipse.access;

import com.valtevik.positron.core.SafeUIExecutor;

import org.eclipse.swt.widgets.Display;

public class ECSafeUIExecutor extends SafeUIExecutor{
  public void syncExec(Runnable r) {
    Display.getDefault().syncExec(r);
  }

  public void asyncExec(Runnable r) {
    Display.getDefault().asyncExec(r);
  }
  
}
