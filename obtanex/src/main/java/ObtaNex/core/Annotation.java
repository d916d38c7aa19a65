package ObtaNex.core;

/**
 * A comment attached to a model element; it holds only its text.
 */
public class Annotation extends ViewElement {

	public Annotation(String text) {
		super();
		this.text = text;
	}
}
