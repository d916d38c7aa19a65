/*
 * A PortDefinition subtype for outputs with no members beyond a constructor that forwards all
 * arguments.
 */
package ObtaNex.core;

import java.util.List;

public class OutputPortDefinition extends PortDefinition {

	public OutputPortDefinition(String id, String name, int interId, ViewElement parentElement, List<ViewElement> childElements) {
		super(id, name, interId, parentElement, childElements);
	}

}
