package com.valtevik.positron.eclipse.chat.project;

/**
 * Placeholder indexer, not implemented.
 *
 */
public class EclipseIndexer {
}
