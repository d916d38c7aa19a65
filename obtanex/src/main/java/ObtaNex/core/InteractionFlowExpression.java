/*
 * An Expression subtype with no added members; Event creates one lazily when its language or body
 * is first set.
 */
package ObtaNex.core;

import java.util.List;

public class InteractionFlowExpression extends Expression {
	public InteractionFlowExpression(String id, String name, String language, String body, int interId, ViewElement parentElement,
			List<ViewElement> childElements) {
		super(id, name, language, body, interId, parentElement, childElements);
	}
}
