/*
 * A view component part that carries a parameter's default value expression, default value URL,
 * direction and UML type, plus an "unknown" flag kept per thread. The unknown flag lives in a
 * static map from thread id to a map keyed by interId. A thread must call initUnknownMap before
 * setIsUnknown. isIsUnknown falls back to the instance's IsUnknown field when there is no
 * per-thread entry.
 */
package ObtaNex.extension;

import ObtaNex.core.Expression;
import ObtaNex.core.ParameterDirection;
import ObtaNex.core.UmlElement;
import ObtaNex.core.ViewComponentPart;
import ObtaNex.core.ViewElement;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class IFMLParameter extends ViewComponentPart {

	protected Expression defaultValue = null;
	protected String defaultValueUrl = null;
	protected ParameterDirection direction = null;
	protected UmlElement type = null;

	public IFMLParameter(String id, String name, String defaultValueUrl, String direction, UmlElement type, int interId,
			ViewElement parentElement, List<ViewElement> childElements) {
		super(id, name, interId, parentElement, childElements);

		this.defaultValueUrl = defaultValueUrl;

		// unknown or missing directions fall back to IN
		direction = direction == null ? "in" : direction;
		// Matching is case-sensitive: "OUT" hits the default branch and yields IN, not OUT.
		switch (direction) {
		case "in":
			this.direction = ParameterDirection.IN;
			break;
		case "out":
			this.direction = ParameterDirection.OUT;
			break;
		case "inout":
			this.direction = ParameterDirection.INOUT;
			break;
		default:
			this.direction = ParameterDirection.IN;
		}

		this.type = type;
	}

	/**
	 * Takes an already resolved direction; a null here is stored as null, unlike the string
	 * constructor, which turns null into IN.
	 */
	public IFMLParameter(String id, String name, String defaultValueUrl, ParameterDirection direction, UmlElement type,
			int interId, ViewElement parentElement, List<ViewElement> childElements) {
		super(id, name, interId, parentElement, childElements);

		this.defaultValueUrl = defaultValueUrl;
		this.setDirection(direction);
		this.type = type;
	}

	public IFMLParameter(String id, String name, int interId, ViewElement parentElement,
			List<ViewElement> childElements) {
		super(id, name, interId, parentElement, childElements);
	}

	public Expression getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Expression defaultValue) {
		this.defaultValue = defaultValue;
	}

	public UmlElement getType() {
		return type;
	}

	public void setType(UmlElement type) {
		this.type = type;
	}

	public String getTypeName() {
		String typeName = null;
		if (type != null) {
			typeName = type.getName();
		}

		return typeName;
	}

	public ParameterDirection getDirection() {
		return direction;
	}

	public void setDirection(ParameterDirection direction) {
		this.direction = direction;
	}

	public String getDefaultValueUrl() {
		return defaultValueUrl;
	}

	public void setDefaultValueUrl(String defaultValueUrl) {
		this.defaultValueUrl = defaultValueUrl;
	}

	protected boolean IsUnknown = false;
	protected boolean shouldInherit = false;
	// per-thread "unknown" flags, keyed by thread id and then by interId
	private static Map<Long, Map<Integer, Boolean>> paramIsUnknownMaps = new Hashtable<Long, Map<Integer, Boolean>>();

	/**
	 * Replaces any map the current thread already had with an empty one, so calling it again
	 * discards that thread's earlier flags.
	 */
	public static void initUnknownMap() {
		Thread nowThread = Thread.currentThread();
		long id = nowThread.getId();

		paramIsUnknownMaps.put(id, new HashMap<Integer, Boolean>());
	}

	public boolean isIsUnknown() {
		Thread nowThread = Thread.currentThread();
		long id = nowThread.getId();
		Map<Integer, Boolean> paramIsUnknownMap = paramIsUnknownMaps.get(id);
		// When the thread has no map, or its map has no entry for interId, unboxing the null
		// throws NullPointerException and the catch returns IsUnknown.
		try {
			return paramIsUnknownMap.get(interId);
		} catch (NullPointerException e) {
			// no per-thread value: use the initial flag
			return IsUnknown;
		}

	}

	public void setIsUnknown(boolean isUnknown) {
		Thread nowThread = Thread.currentThread();
		long id = nowThread.getId();

		Map<Integer, Boolean> paramIsUnknownMap = paramIsUnknownMaps.get(id);

		// Throws NullPointerException unless initUnknownMap ran on this thread first; two
		// parameters with the same interId share one entry.
		paramIsUnknownMap.put(this.interId, isUnknown);
	}

	/**
	 * Sets only the fallback read by isIsUnknown; a per-thread value stored through setIsUnknown
	 * still takes precedence.
	 */
	public void initIsUnknown(boolean isUnknown) {
		this.IsUnknown = isUnknown;
	}

	public boolean isShouldInherit() {
		return shouldInherit;
	}

	public void setShouldInherit(boolean shouldInherit) {
		this.shouldInherit = shouldInherit;
	}

}
