/*
 * Checked exception type that declares no fields, constructors or methods.
 */
package com.valtevik.positron.core.tools.internal.exceptions;

public class AccessDeniedException extends Exception {

}
