package com.valtevik.positron.utilities.functions.parameters;

/**
 * Parameters of a project search.
 */
public class SearchParams {
}
