package com.valtevik.positron.core.interactions;

/**
 * This class is responsible for asking the user for inputs.
 */
public interface IUserInputProvider {
	
	/**
	 * Asks the user for some input.
	 * 
	 * @param label Asked information label.
	 * @param title Popup title.
	 * @param initialValue The initial value.
	 * @param okLabel Confirm button title.
	 * @param cancelLabel Cancel button title.
	 * @param trim	If <code>true</code> trim.
	 * @return The input provided by the user. If the user press Cancle, return <code>null</code>.
	 */
	String askUserForInput(String label, String title, String initialValue, String okLabel, String cancelLabel, boolean trim);

}
