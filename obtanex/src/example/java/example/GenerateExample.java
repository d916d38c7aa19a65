// Stand-in for the Eclipse workbench: it does only the workbench's part of starting the plug-in.
package example;

import java.io.File;

import org.eclipse.jface.viewers.StructuredSelection;

import testcasegenerator.popup.actions.GenAction;

/**
 * Creates the popup action, hands it the selected IFML model file and runs it, as the workbench
 * does when "generate test cases" is chosen on a model.
 */
public class GenerateExample {

	public static void main(String[] args) {
		GenAction action = new GenAction();
		action.selectionChanged(null, new StructuredSelection(new File(args[0])));
		action.run(null);
	}
}
