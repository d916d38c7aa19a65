package ObtaNex.mobileExtension.mobileComponentExt;

import ObtaNex.core.ViewElement;

import java.util.List;

/**
 * Extension of Button class. 
 *
 */
public class CompoundButton extends Button {

	/**
	 * {@link CompoundButton} is a button with two possible states, usually displayed as a check box or toggle button.
	 * 
	 * @param id element ID form the resource header
	 * @param name element name in string format 
	 * @param interId ID of the following {@link InteractionFlowExpression}
	 * @param parentElement {@link ViewElement} containing this {@link CompoundButton}
	 * @param childElements list of contained {@link ViewElement}s
	 */
	public CompoundButton(String id, String name, int interId, ViewElement parentElement,
			List<ViewElement> childElements) {
		// Passes everything up to Button unchanged and keeps no state of its own.
		super(id, name, interId, parentElement, childElements);

	}


}
