/*
 * A single shared ViewElement, created on the first getInstance call; the private constructor
 * leaves no other way to obtain one.
 */
package ObtaNex.core;

public class NullElement extends ViewElement{

	private static NullElement instance = null;

	private NullElement() {
	}

	public static NullElement getInstance() {
		if(instance == null){
			instance = new NullElement();
		}
		return instance;
	}
}
