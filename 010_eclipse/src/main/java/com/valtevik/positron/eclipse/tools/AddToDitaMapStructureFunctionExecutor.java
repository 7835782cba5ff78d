/*
 * Runs the core DITA map structure executor's synchronous operations on the SWT UI thread:
 * Display.syncExec blocks the caller until the operation finishes.
 */
package com.valtevik.positron.eclipse.tools;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.swt.widgets.Display;

/**
 * The DITAMapStructureFunctionExecutor.
 * 
 *
 */
public class AddToDitaMapStructureFunctionExecutor extends com.valtevik.positron.core.tools.AddToDitaMapStructureFunctionExecutor {

  @Override
  protected void invokeSynchronously(Runnable operation) throws InvocationTargetException, InterruptedException {
    Display.getDefault().syncExec(operation);
  }
}
