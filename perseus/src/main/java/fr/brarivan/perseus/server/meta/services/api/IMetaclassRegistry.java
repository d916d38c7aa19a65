package fr.brarivan.perseus.server.meta.services.api;

import fr.brarivan.perseus.server.dto.meta.MetaclassDTO;

import java.util.Optional;

/**
 * Interface for a metaclass registry.
 * 
 */
public interface IMetaclassRegistry {
	/**
	 * Get an {@link MetaclassDTO} given its UID.
	 * 
	 * @param uid
	 *            the UID of the {@link MetaclassDTO}.
	 * @return an {@link Optional} indicating if the search succeeded or not
	 */
	Optional<MetaclassDTO> getMetaclassByUid(long uid);

	/**
	 * Indicates whether the specified classifier is part of the Perseus core meta-model or not.
	 * 
	 * @param mc
	 *            the metaclass to test.
	 * @return {@code true} if the metaclass is in the Perseus core meta-model, {@code false} otherwise.
	 */
	default boolean isInPerseusCoreMetamodel(MetaclassDTO mc) {
		// Membership is decided by a prefix match on the metamodel URI, so any metamodel whose URI
		// starts with this core namespace counts, whatever follows it. A null metaclass or a null
		// URI gives false rather than an exception.
		return mc != null && mc.getMetamodelURI() != null
				&& mc.getMetamodelURI().toString().startsWith("http://www.brarivan.fr/perseus/server/core/");
	}

	/**
	 * Indicates whether the specified classifier is part of the Perseus representation meta-model or not.
	 * 
	 * @param mc
	 *            the metaclass to test
	 * @return {@code true} if the metaclass is in the representation meta-model, {@code false} otherwise.
	 */
	default boolean isInPerseusRepresentationsMetamodel(MetaclassDTO mc) {
		// Same prefix rule as the core check, against the representations namespace. The null
		// guards here are what make the callers below safe to call getName on a null argument.
		return mc != null && mc.getMetamodelURI() != null
				&& mc.getMetamodelURI().toString().startsWith("http://www.brarivan.fr/perseus/server/representations/");
	}

	/**
	 * Indicates whether the given {@link MetaclassDTO} represents a {@code RepresentationDescriptor} object or not.
	 * 
	 * @param mc
	 *            the metaclass to test
	 * @return {@code true} if the metaclass represents a {@code RepresentationDescriptor} object or not,
	 *         {@code false} otherwise.
	 */
	default boolean isRepresentationDescriptor(MetaclassDTO mc) {
		// Both the plain and the D-prefixed class names are accepted, so either naming of the
		// descriptor class matches as long as it lives in the representations metamodel.
		return this.isInPerseusRepresentationsMetamodel(mc)
				&& ("RepresentationDescriptor".equals(mc.getName()) || "DRepresentationDescriptor".equals(mc.getName()));
	}

	/**
	 * Indicates whether the given {@link MetaclassDTO} represents a {@code View} object or not.
	 * 
	 * @param mc
	 *            the metaclass to test
	 * @return {@code true} if the metaclass represents a {@code View} object or not, {@code false} otherwise.
	 */
	default boolean isView(MetaclassDTO mc) {
		// As with descriptors, "View" and "DView" both match; a class with either name outside the
		// representations namespace does not.
		return this.isInPerseusRepresentationsMetamodel(mc)
				&& ("View".equals(mc.getName()) || "DView".equals(mc.getName()));
	}

	/**
	 * Indicates whether the given {@link MetaclassDTO} represents a representation or not.
	 * 
	 * @param mc
	 *            the metaclass to test
	 * @return {@code true} if the metaclass represents a representation or not, {@code false} otherwise.
	 */
	default boolean isRepresentation(MetaclassDTO mc) {
		// Only direct superclasses are inspected, so a class that reaches IRepresentation through
		// an intermediate superclass is not recognised. getSuperClasses must not return null once
		// the namespace check has passed.
		return this.isInPerseusRepresentationsMetamodel(mc)
				&& mc.getSuperClasses().stream().anyMatch(pname -> "IRepresentation".equals(pname.getName()));
	}

	/**
	 * Indicates whether the given {@link MetaclassDTO} represents a diagram or not.
	 * 
	 * @param mc
	 *            the metaclass to test
	 * @return {@code true} if the metaclass represents a diagram or not, {@code false} otherwise.
	 */
	default boolean isDiagram(MetaclassDTO mc) {
		// Accepts "Diagram" and "DDiagram" only within the representations metamodel.
		return this.isInPerseusRepresentationsMetamodel(mc)
				&& ("Diagram".equals(mc.getName()) || "DDiagram".equals(mc.getName()));
	}
}
