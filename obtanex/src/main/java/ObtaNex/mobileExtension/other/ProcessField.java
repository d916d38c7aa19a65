/*
 * A Field subtype that also carries an integer lower and upper bound; its two constructors pass
 * straight through to Field's full and short forms.
 */
package ObtaNex.mobileExtension.other;

import ObtaNex.core.UmlElement;
import ObtaNex.core.ViewElement;
import ObtaNex.extension.Field;

import java.util.List;

public class ProcessField extends Field {

	/**
	 * Both bounds start at 0 and change only through their setters, which store any int without
	 * relating one bound to the other.
	 */
	private int upBounds = 0;
	private int downBounds = 0;

	public ProcessField(String id, String name, String defaultValueUrl,
			String direction, UmlElement type, int interId,
			ViewElement parentElement, List<ViewElement> childElements) {
		super(id, name, defaultValueUrl, direction, type, interId,
				parentElement, childElements);
	}

	public ProcessField(String id, String name, int interId,
			ViewElement parentElement, List<ViewElement> childElements) {
		super(id, name, interId, parentElement, childElements);
	}

	public int getUpBounds() {
		return upBounds;
	}

	public void setUpBounds(int upbounds) {
		this.upBounds = upbounds;
	}

	public int getDownBounds() {
		return downBounds;
	}

	public void setDownBounds(int downBounds) {
		this.downBounds = downBounds;
	}
}
