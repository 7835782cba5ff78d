package com.valtevik.positron.core.aiignore;

/**
 * Exception that is thrown when we cancel an operation because of the
 * available .ai-ignore file.
 */
public class OperationCancelledByAiIgnoreException
    extends Exception {

}
