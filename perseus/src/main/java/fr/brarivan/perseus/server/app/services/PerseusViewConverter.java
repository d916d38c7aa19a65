/*
 * Registered view converter that produces no representation descriptions.
 */
package fr.brarivan.perseus.server.app.services;

import java.util.List;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.sirius.components.representations.IRepresentationDescription;
import org.eclipse.sirius.components.view.View;
import org.eclipse.sirius.components.view.emf.IViewConverter;
import org.springframework.stereotype.Service;

@Service
public class PerseusViewConverter implements IViewConverter {

    @Override
    public List<IRepresentationDescription> convert(List<View> views, List<EPackage> visibleEPackages) {
        // The views and packages are ignored; an empty immutable list is returned.
        return List.of();
    }

}
