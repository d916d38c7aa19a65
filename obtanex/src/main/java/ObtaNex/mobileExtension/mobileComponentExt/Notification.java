/*
 * Defines a MobileComponent subtype that adds no state; its constructor passes all its arguments
 * straight to the MobileComponent constructor.
 */
package ObtaNex.mobileExtension.mobileComponentExt;

import ObtaNex.core.ViewElement;
import ObtaNex.mobileExtension.MobileComponent;

import java.util.List;

public class Notification extends MobileComponent {

	public Notification(String id, String name, int interId, ViewElement parentElement, List<ViewElement> childElements ) {
		super(id, name, interId, parentElement, childElements);


	}

}
