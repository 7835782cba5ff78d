package com.valtevik.positron.actions.dialog.internal;

/**
 * The type of the dialog
 * 
 */
public enum DialogType {

  /**
   * Error
   */
  ERROR("/images/Error32.png"),

  /**
   * Warning
   */
  WARNING("/images/Warning32.png"),
  
  /**
   * Question
   */
  QUESTION("/images/Help32.png"),
  
  /**
   * Information
   */
  INFO("/images/Info32.png");
  
  /**
   * The icon path.
   */
  private final String iconPath;
  
  /**
   * Constructor.
   * 
   * @param iconPath The icon path.
   */
  private DialogType(String iconPath) {
		// Every constant passes a non-null path that begins with a slash; the value is stored
		// exactly as given.
		this.iconPath = iconPath;
	}

	/**
	 * @return The icon path.
	 */
	public String getIconPath() {
		return iconPath;
	}
}
