/*
 * Parameter subtype used as the element type of a Field's available choices; both constructors
 * forward to IFMLParameter, so a null or unrecognized direction string becomes IN.
 */
package ObtaNex.extension;

import ObtaNex.core.UmlElement;
import ObtaNex.core.ViewElement;

import java.util.List;

public class IFMLSlot extends IFMLParameter {

	public IFMLSlot(String id, String name, String defaultValueUrl, String direction, UmlElement type, int interId,
			ViewElement parentElement, List<ViewElement> childElements) {
		super(id, name, defaultValueUrl, direction, type, interId, parentElement, childElements);
	}

	public IFMLSlot(String id, String name, int interId, ViewElement parentElement, List<ViewElement> childElements) {
		super(id, name, interId, parentElement, childElements);
	}

}
