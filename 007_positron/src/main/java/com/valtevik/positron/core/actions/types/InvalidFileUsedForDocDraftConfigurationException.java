package com.valtevik.positron.core.actions.types;

/**
 * An invalid file is used for documentation draft configuration.
 *
 */
@SuppressWarnings("serial")
public class InvalidFileUsedForDocDraftConfigurationException extends Exception {
  
}
