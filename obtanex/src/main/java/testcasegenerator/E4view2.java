/*
 * Eclipse workbench view whose control creation and focus handling have empty bodies.
 */
package testcasegenerator;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class E4view2 extends ViewPart {

	@Override
	public void createPartControl(Composite parent) {
	}

	@Override
	public void setFocus() {
	}

}
