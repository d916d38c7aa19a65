package fr.brarivan.perseus.server.oslc.resources;

import fr.brarivan.perseus.server.dto.meta.MAttributeDTO;
import fr.brarivan.perseus.server.dto.meta.MReferenceDTO;
import fr.brarivan.perseus.server.dto.meta.AbstractMStructuralFeatureDTO;
import fr.brarivan.perseus.server.dto.meta.MetaclassDTO;
import fr.brarivan.perseus.server.dto.meta.MetamodelDTO;
import fr.brarivan.perseus.server.oslc.rdf.oslc.core.OslcCore;
import fr.brarivan.perseus.server.oslc.rdf.oslc.core.Property;
import fr.brarivan.perseus.server.oslc.rdf.oslc.core.ResourceShape;

import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.web.util.UriBuilderFactory;

/**
 * Provides the {@link ResourceShape} of a given metaclass.
 */
public class MetaclassResourceShapeProvider {

	private final MetaclassDTO metaclass;
	private final MetamodelDTO metamodel;
	private final UriBuilderFactory uriBuilderFactory;

	public MetaclassResourceShapeProvider(MetaclassDTO metaclass, MetamodelDTO metamodel,
			@Qualifier("oslcUriBuilderFactory") UriBuilderFactory uriBuilderFactory) {

		this.metaclass = Objects.requireNonNull(metaclass);
		this.metamodel = Objects.requireNonNull(metamodel);
		this.uriBuilderFactory = Objects.requireNonNull(uriBuilderFactory);
	}

	/**
	 * Will actually compute the {@link ResourceShape} each time it is called
	 */
	public ResourceShape getResourceShape() {
		// The shape IRI and the describes IRI both use the metaclass uid, so a resource of this
		// metaclass can be matched to its shape.
		ResourceShape result = new ResourceShape(uriBuilderFactory.builder()
				.path("/oslc/shapes/metaclass/{mcID}").build(metaclass.getUid())); //$NON-NLS-1$
		result.addDescribes(uriBuilderFactory.builder().path("/metaclass/{mcID}") //$NON-NLS-1$
				.build(metaclass.getUid()));
		result.setTitle(
				String.format("%s (from namespace '%s')", metaclass.getName(), metamodel.getUri())); //$NON-NLS-1$
		// Each feature map key becomes the property name and the fragment of its definition IRI,
		// e.g. key "size" on metaclass uid 7 gives ".../metaclass/7#size".
		for (Map.Entry<String, AbstractMStructuralFeatureDTO> entry : metaclass.getStructuralFeatures().entrySet()) {
			// Anything that is not an attribute is cast to a reference below, so a third feature
			// kind would throw ClassCastException.
			if (entry.getValue() instanceof MAttributeDTO att) {
				// The match is on the attribute name, not the map key.
				if ("description".equals(att.getName())) { //$NON-NLS-1$
					// the description attribute is not exposed as a property
					continue;
				}
				Property p = result.addProperty();
				p.setName(entry.getKey());
				p.setOccurs(getOccurs(att));
				p.setPropertyDefinition(uriBuilderFactory.builder()
						.path("/metaclass/{mcID}").fragment("{attName}").build( //$NON-NLS-1$ //$NON-NLS-2$
								metaclass.getUid(), entry.getKey()));
				p.setDescription(att.getDescription());
			} else {
				MReferenceDTO ref = (MReferenceDTO)entry.getValue();
				Property p = result.addProperty();
				p.setName(entry.getKey());
				p.setOccurs(getOccurs(ref));
				// Appending "/metaclass" then "/{mcID}" gives the same path as the single template
				// used for attributes.
				p.setPropertyDefinition(uriBuilderFactory.builder().path("/metaclass") //$NON-NLS-1$
						.path("/{mcID}").fragment("{refName}") //$NON-NLS-1$ //$NON-NLS-2$
						.build(metaclass.getUid(), entry.getKey()));
				p.setDescription(ref.getDescription());
			}
		}
		return result;
	}

	/**
	 * Exports an MM upper bound and lower bound to a number suited to OSLC's
	 * {@link OslcCore.Occurs} specification.
	 *
	 * @param sf
	 *            the structural feature to export
	 * @return the {@link OslcCore.Occurs} value (and never <code>null</code>)
	 */
	private OslcCore.Occurs getOccurs(AbstractMStructuralFeatureDTO sf) {
		// Lower bound 0 means optional, and any other value means required; the upper bound counts
		// only through isMany().
		if (sf.isMany()) {
			if (sf.getLowerBound() == 0) {
				return OslcCore.Occurs.ZeroOrMany;
			} else {
				return OslcCore.Occurs.OneOrMany;
			}
		} else if (sf.getLowerBound() == 0) {
			return OslcCore.Occurs.ZeroOrOne;
		} else {
			return OslcCore.Occurs.ExactlyOne;
		}

	}

}
