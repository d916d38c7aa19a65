// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.view.emf;

import java.util.List;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.sirius.components.representations.IRepresentationDescription;
import org.eclipse.sirius.components.view.View;

/**
 * Turns studio views into representation descriptions.
 */
public interface IViewConverter {

    List<IRepresentationDescription> convert(List<View> views, List<EPackage> visibleEPackages);
}
