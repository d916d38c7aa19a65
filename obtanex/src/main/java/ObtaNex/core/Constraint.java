/*
 * An Expression subtype whose only member is a constructor that forwards every argument to
 * Expression.
 */
package ObtaNex.core;

import java.util.List;

public class Constraint extends Expression {

	public Constraint(String id, String name, String language, String body, int interId, ViewElement parentElement, List<ViewElement> childElements) {
		super(id, name, language, body, interId, parentElement, childElements);
	}

}
