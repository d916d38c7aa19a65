package ObtaNex.mobileExtension.mobileComponentExt;

import ObtaNex.core.ViewElement;
import ObtaNex.mobileExtension.MobileComponent;

import java.util.List;

/**
 * Extension of the {@link MobileComponent} class. 
 *
 */
public class Button extends MobileComponent {

	/**
	 * Button used for changing the state of other {@link ViewElement}.
	 * 
	 * @param id element ID form the resource header
	 * @param name element name in string format 
	 * @param interId ID of the following {@link InteractionFlowExpression}
	 * @param parentElement {@link ViewElement} containing this {@link Button}
	 * @param childElements list of contained {@link ViewElement}s
	 */
	public Button(String id, String name, int interId, ViewElement parentElement, List<ViewElement> childElements ) {
		// Adds no state beyond MobileComponent, so construction behaves exactly like
		// MobileComponent.
		super(id, name, interId, parentElement, childElements);

	}


}
