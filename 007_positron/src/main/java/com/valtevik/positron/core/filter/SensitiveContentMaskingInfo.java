package com.valtevik.positron.core.filter;

/**
 * Information about the sensitive content that was masked before it was sent to the AI.
 */
public class SensitiveContentMaskingInfo {
}
