/*
 * Expression subtype with no members of its own; the constructor hands every argument, including
 * language and body, to Expression.
 */
package ObtaNex.extension;

import ObtaNex.core.Expression;
import ObtaNex.core.ViewElement;

import java.util.List;

public class JavaExpression extends Expression {

	public JavaExpression(String id, String name, String language, String body, int interId, ViewElement parentElement,
			List<ViewElement> childElements) {
		super(id, name, language, body, interId, parentElement, childElements);
	}

}
