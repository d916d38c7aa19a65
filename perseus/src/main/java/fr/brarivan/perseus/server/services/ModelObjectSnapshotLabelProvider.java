/*
 * Supplies a display name and an icon URI for a model object snapshot, preferring the snapshot's
 * derived data when it is present. The name is the derived title, or else the label of the
 * object's metaclass. The icon path comes from the icon service, which gets the derived icon hash
 * (null when there is no derived data) and the metaclass name. That path is appended to
 * /api/images and built into a URI by the injected factory.
 */
package fr.brarivan.perseus.server.services;

import fr.brarivan.perseus.server.common.services.api.ILabelProvider;
import fr.brarivan.perseus.server.meta.MetaclassQName;
import fr.brarivan.perseus.server.meta.services.api.IMetaclassRegistry;
import fr.brarivan.perseus.server.services.api.IIconService;
import fr.brarivan.perseus.server.services.api.dto.versioning.DerivedModelObjectData;
import fr.brarivan.perseus.server.services.api.dto.versioning.ModelObjectSnapshot;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Component;
import org.springframework.web.util.UriBuilderFactory;

@Component
public class ModelObjectSnapshotLabelProvider implements ILabelProvider<ModelObjectSnapshot> {

	private final UriBuilderFactory uriBuilderFactory;

	private final IMetaclassRegistry mcRegistry;

	private final ILabelProvider<MetaclassQName> metaclassQNameLabelProvider;

	private final IIconService iconService;

	public ModelObjectSnapshotLabelProvider(UriBuilderFactory uriBuilderFactory, IMetaclassRegistry mcRegistry,
			ILabelProvider<MetaclassQName> metaclassQNameLabelProvider, IIconService iconService) {
		this.uriBuilderFactory = Objects.requireNonNull(uriBuilderFactory);
		this.mcRegistry = Objects.requireNonNull(mcRegistry);
		this.metaclassQNameLabelProvider = Objects.requireNonNull(metaclassQNameLabelProvider);
		this.iconService = Objects.requireNonNull(iconService);
	}

	@Override
	public String getName(ModelObjectSnapshot mos) {
		// A missing derived part and a null title both fall back to the metaclass label, because
		// map turns a null title into an empty Optional.
		return Optional.ofNullable(mos.getDerived())
				       .map(DerivedModelObjectData::getTitle)
				       .orElseGet(
				           () -> metaclassQNameLabelProvider.getName(mos.getIntrinsic().getMetaclass()));
	}

	@Override
	public URI getIconURI(ModelObjectSnapshot mos) {
		// No separator is added between /api/images and the returned path, so a path /abc yields
		// /api/images/abc.
		return this.uriBuilderFactory
				.uriString("/api/images"
						+ iconService.getIconPath(
								Optional.ofNullable(mos.getDerived()).map(DerivedModelObjectData::getIconHash).orElse(null),
								mos.getIntrinsic().getMetaclass().name()))
				.build();
	}
}
