/*
 * Labels viewer elements with String.valueOf, so a null element shows as "null".
 */
package com.valtevik.positron.eclipse.utils;

import org.eclipse.jface.viewers.LabelProvider;

public class StringLabelProvider extends LabelProvider {
  @Override
  public String getText(Object element) {
    return String.valueOf(element);
  }
}
