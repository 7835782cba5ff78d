package com.valtevik.positron.utilities.functions.parameters;

/**
 * Keywords for an advanced project search.
 */
public class AdvancedSearchKeywords extends SearchKeywords {
}
