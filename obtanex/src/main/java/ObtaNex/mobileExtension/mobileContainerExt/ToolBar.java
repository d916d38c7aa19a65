/*
 * A MobileContainer subtype with no members of its own; both constructors forward every argument
 * as it is, so only its runtime class is new.
 */
package ObtaNex.mobileExtension.mobileContainerExt;

import ObtaNex.core.ViewElement;
import ObtaNex.mobileExtension.MobileContainer;

import java.util.List;

public class ToolBar extends MobileContainer {

	public ToolBar(String id, String name, int interId,
			ViewElement parentElement, List<ViewElement> childElements) {
		super(id, name, interId, parentElement, childElements);
	}

	/**
	 * Flag order matches the superclass constructor exactly.
	 */
	public ToolBar(String id, String name, int interId,
			ViewElement parentElement, List<ViewElement> childElements,
			boolean isDefault, boolean isLandMark, boolean isXOR,
			boolean isWindow) {
		super(id, name, interId, parentElement, childElements, isDefault,
				isLandMark, isXOR, isWindow);
	}

}
