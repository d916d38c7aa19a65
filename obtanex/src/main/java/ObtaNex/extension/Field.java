/*
 * A parameter that holds a lazily created list of IFMLSlot choices, an order number, a needZ3 flag
 * and a hint index. clone builds the copy through a private constructor that keeps id, name,
 * interId and hint index, then copies the parent, type and needZ3. The choices list, order,
 * direction, default value and children start empty or at their defaults in the copy.
 */
package ObtaNex.extension;

import ObtaNex.core.UmlElement;
import ObtaNex.core.ViewElement;

import java.util.ArrayList;
import java.util.List;

public class Field extends IFMLParameter implements Cloneable {

	protected List<IFMLSlot> availableChoice = null;

	protected int order = 0;
	private boolean needZ3 = false;
	/**
	 * Stays -1 until set, and clone passes it to the copy.
	 */
	private int hintindex = -1;

	public Field(String id, String name, String defaultValueUrl, String direction, UmlElement type, int interId,
			ViewElement parentElement, List<ViewElement> childElements) {
		super(id, name, defaultValueUrl, direction, type, interId, parentElement, childElements);
	}

	public Field(String id, String name, int interId, ViewElement parentElement, List<ViewElement> childElements) {
		super(id, name, interId, parentElement, childElements);
	}

	public List<IFMLSlot> getAvailableChoice() {
		return availableChoice;
	}

	public void setAvailableChoice(List<IFMLSlot> availableChoice) {
		this.availableChoice = availableChoice;
	}

	/**
	 * Creates the list on first use, so choices can be added without calling setAvailableChoice
	 * first; duplicates are kept.
	 */
	public void addChoice(IFMLSlot choice) {
		if (availableChoice == null)
			availableChoice = new ArrayList<>();
		this.availableChoice.add(choice);
	}

	public Object clone() {
		Field newOne = new Field(this.id, this.name, this.interId, this.hintindex);
		newOne.setParentElement(this.parentElement);
		newOne.setType(this.getType());
		newOne.setNeedZ3(this.needZ3);
		return newOne;
	}

	private Field(String id, String name, int interId, int hintindex) {
		super(id, name, interId, null, null);
		this.hintindex = hintindex;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public boolean isNeedZ3() {
		return needZ3;
	}

	public void setNeedZ3(boolean needZ3) {
		this.needZ3 = needZ3;
	}

	public int getHintindex() {
		return hintindex;
	}

	public void setHintindex(int hintindex) {
		this.hintindex = hintindex;
	}
}
