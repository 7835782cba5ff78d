package com.valtevik.positron.plugin.preferences;

/**
 * The defaults are strings because they double as option-storage defaults and are parsed to ints
 * where needed.
 */
public interface XPathFunctionsConstants {

  /**
   * The default cache size.
   */
  String DEFAULT_CACHE_SIZE = "500";
  
  /**
   * The default requests number to notify about.
   */
  String DEFAULT_REQUESTS_NUMBER_TO_NOTIFY = "100";
}
