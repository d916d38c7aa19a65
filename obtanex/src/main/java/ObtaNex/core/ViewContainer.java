/*
 * Adds four boolean flags (default, landmark, XOR and window) to a view element, each with its own
 * getter and setter. The five-argument constructor leaves all four false. The nine-argument
 * constructor sets them right after the parent constructor has stored id, name, interId, parent
 * and children.
 */
package ObtaNex.core;

import java.util.List;

public class ViewContainer extends ViewElement {

	protected boolean isDefault = false;
	protected boolean isLandMark = false;
	protected boolean isXOR = false;

	protected boolean isWindow = false;

	public ViewContainer(String id, String name, int interId, ViewElement parentElement,
			List<ViewElement> childElements) {
		super(id, name, interId, parentElement, childElements);
	}

	/**
	 * Use this constructor when the flags are known at build time; the setters can still change
	 * any of them later.
	 */
	public ViewContainer(String id, String name, int interId, ViewElement parentElement,
			List<ViewElement> childElements, boolean isDefault, boolean isLandMark, boolean isXOR, boolean isWindow) {
		super(id, name, interId, parentElement, childElements);

		this.isDefault = isDefault;
		this.isLandMark = isLandMark;
		this.isXOR = isXOR;
		this.isWindow = isWindow;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public boolean isLandMark() {
		return isLandMark;
	}

	public void setLankMark(boolean isLandMark) {
		this.isLandMark = isLandMark;
	}

	public boolean isXOR() {
		return isXOR;
	}

	public void setXOR(boolean isXOR) {
		this.isXOR = isXOR;
	}

	public boolean isWindow() {
		return isWindow;
	}

	public void setWindow(boolean isWindow) {
		this.isWindow = isWindow;
	}

}
