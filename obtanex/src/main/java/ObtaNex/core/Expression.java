package ObtaNex.core;

import java.util.List;

/**
 * An expression of the IFML model: a body written in a language (Java-like here).
 */
public class Expression extends ViewElement {

	protected String language = null;
	protected String body = null;

	public Expression(String id, String name, String language, String body, int interId, ViewElement parentElement,
			List<ViewElement> childElements) {
		super(id, name, interId, parentElement, childElements);
		this.language = language;
		this.body = body;
	}

	/**
	 * An expression made from its body alone, outside the model tree.
	 */
	public Expression(String body) {
		this(null, null, null, body, 0, null, null);
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}
}
