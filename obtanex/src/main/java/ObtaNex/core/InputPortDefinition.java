/*
 * A PortDefinition subtype for inputs that adds nothing beyond a forwarding constructor.
 */
package ObtaNex.core;

import java.util.List;

public class InputPortDefinition extends PortDefinition {

	public InputPortDefinition(String id, String name, int interId, ViewElement parentElement, List<ViewElement> childElements) {
		super(id, name, interId, parentElement, childElements);
	}
}
