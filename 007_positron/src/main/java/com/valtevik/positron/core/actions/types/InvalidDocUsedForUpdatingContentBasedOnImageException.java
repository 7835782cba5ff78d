package com.valtevik.positron.core.actions.types;

/**
 * An invalid document is used for updating the content based on the image.
 *
 */
@SuppressWarnings("serial")
public class InvalidDocUsedForUpdatingContentBasedOnImageException extends Exception {
  
}
