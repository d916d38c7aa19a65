package ObtaNex.mobileExtension;

import ObtaNex.core.ViewContainer;
import ObtaNex.core.ViewElement;

import java.util.List;

/**
 * Mobile specific {@link ViewContainer}.
 * Extension of the {@link ViewContainer} class.
 *
 */
public class MobileContainer extends ViewContainer {


	
	/**
	 * Constructor for the {@link MobileContainer} class.
	 * 
	 * @param id element ID form the resource header
	 * @param name element name in string format 
	 * @param interId ID of the following {@link InteractionFlowExpression}
	 * @param parentElement {@link ViewElement} containing this {@link MobileContainer}
	 * @param childElements list of contained {@link ViewElement}s
	 */
	public MobileContainer(String id, String name, int interId,
			ViewElement parentElement, List<ViewElement> childElements) {
		// Leaves the default, landmark, XOR and window flags to whatever this ViewContainer
		// constructor sets.
		super(id, name, interId, parentElement, childElements);
	}

	/**
	 * Constructor for the {@link MobileContainer} class.
	 * 
	 * @param id element ID form the resource header
	 * @param name element name in string format 
	 * @param interId ID of the following {@link InteractionFlowExpression}
	 * @param parentElement {@link ViewElement} containing this {@link MobileContainer}
	 * @param childElements list of contained {@link ViewElement}s
	 * @param isDefault default flag passed to {@link ViewContainer}
	 * @param isLandMark landmark flag passed to {@link ViewContainer}
	 * @param isXOR XOR flag passed to {@link ViewContainer}
	 * @param isWindow window flag passed to {@link ViewContainer}
	 */
	public MobileContainer(String id, String name, int interId,
			ViewElement parentElement, List<ViewElement> childElements,
			boolean isDefault, boolean isLandMark, boolean isXOR,
			boolean isWindow) {
		// All four flags are forwarded unchanged, in the same order as the parameters.
		super(id, name, interId, parentElement, childElements, isDefault,
				isLandMark, isXOR, isWindow);
	}

}
