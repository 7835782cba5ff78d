/*
 * Checked exception with no message or cause; only its type carries meaning.
 */
package com.valtevik.positron.core.actions.types;

public class InvalidDocUsedForUpdatingContentBasedOnImageException extends Exception {

}
