package com.valtevik.positron.plugin.refactoring;

/**
 * A wrapper for some properties related to files with unknown extensions.
 *
 */
public class UnknownFilesProperties {

  /**
   * The number of files with unknown extensions.
   */
  private int nrOfFilesWithUnknownExtensions;

  /**
   * Constructor.
   * 
   * @param nrOfFilesWithUnknownExtensions The number of files with unknown extensions.
   */
  public UnknownFilesProperties(int nrOfFilesWithUnknownExtensions) {
    super();
    // No range check is made, so any int, including a negative one, is stored as given.
    this.nrOfFilesWithUnknownExtensions = nrOfFilesWithUnknownExtensions;
  }

  /**
   * Returns the count as last set by the constructor or the setter.
   */
  public int getNrOfFilesWithUnknownExtensions() {
    return nrOfFilesWithUnknownExtensions;
  }

  public void setNrOfFilesWithUnknownExtensions(int nrOfFilesWithUnknownExtensions) {
    this.nrOfFilesWithUnknownExtensions = nrOfFilesWithUnknownExtensions;
  }

}
