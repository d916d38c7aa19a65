package ObtaNex.mobileExtension.mobileComponentExt;

import ObtaNex.core.ViewElement;
import ObtaNex.mobileExtension.MobileComponent;

import java.util.List;

/**
 * Extension of the {@link MobileComponent} class.
 * Progress bar view
 * 
 *
 */
public class ProgressBar extends MobileComponent {

	/**
	 * Carries no state beyond MobileComponent.
	 */
	public ProgressBar(String id, String name, int interId, ViewElement parentElement, List<ViewElement> childElements ) {
		super(id, name, interId, parentElement, childElements);


	}

}
