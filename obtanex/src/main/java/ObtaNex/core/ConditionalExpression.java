/*
 * An Expression subtype with no members beyond a constructor that forwards all its arguments to
 * Expression.
 */
package ObtaNex.core;

import java.util.List;

public class ConditionalExpression extends Expression {

	public ConditionalExpression(String id, String name, String language, String body, int interId, ViewElement parentElement,
			List<ViewElement> childElements) {
		super(id, name, language, body, interId, parentElement, childElements);
	}

}
