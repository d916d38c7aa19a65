/*
 * Produces URIs for metaclasses given as a uid, an IMetaclass or a MetaclassDTO, reducing all
 * three to a numeric uid first. For TYPE it looks the metaclass up in the registry, and for
 * RESOURCE_SHAPE it builds a shape URI from the injected builder factory. canHandle accepts
 * exactly the object types and kinds that getURI handles without throwing, so callers can check
 * before calling.
 */
package fr.brarivan.perseus.server.meta.util;

import fr.brarivan.perseus.server.common.services.api.IUriProvider;
import fr.brarivan.perseus.server.dto.meta.MClassifierDTO;
import fr.brarivan.perseus.server.dto.meta.MetaclassDTO;
import fr.brarivan.perseus.server.meta.entities.IMetaclass;
import fr.brarivan.perseus.server.meta.services.api.IMetaclassRegistry;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.springframework.lang.NonNull;
import org.springframework.web.util.UriBuilderFactory;

/**
 * An {@link IUriProvider} which supports both {@link UriKind#TYPE} and {@link UriKind#RESOURCE_SHAPE} for metaclasses.
 * The object passed to {@link #getURI(Object, fr.brarivan.perseus.server.common.services.api.IUriProvider.UriKind)} can be:
 * <ul>
 * <li>A {@link Long} which is the uid of the metaclass</li>
 * <li>A {@link IMetaclass}</li>
 * <li>A {@link MetaclassDTO}</li>
 * </ul>
 * 
 */
public class MetaclassUriProvider implements IUriProvider {

	private final static List<UriKind> SUPPORTED_KINDS = Arrays.asList(UriKind.RESOURCE_SHAPE, UriKind.TYPE);

	@NonNull
	private final UriBuilderFactory oslcUriBuilderFactory;

	@NonNull
	private final IMetaclassRegistry mcRegistry;

	public MetaclassUriProvider(UriBuilderFactory oslcUriBuilderFactory, IMetaclassRegistry mcRegistry) {
		this.oslcUriBuilderFactory = Objects.requireNonNull(oslcUriBuilderFactory);
		this.mcRegistry = Objects.requireNonNull(mcRegistry);
	}

	@Override
	public URI getURI(Object o, UriKind kind) {
		long metaclassId;
		// Only a Long is accepted as a raw uid; an Integer or any other object falls through to
		// IllegalArgumentException.
		if (o instanceof Long id) {
			metaclassId = id;
		} else if (o instanceof IMetaclass mc) {
			metaclassId = mc.getUid();
		} else if (o instanceof MetaclassDTO metaclassDTO) {
			metaclassId = metaclassDTO.getUid();
		} else {
			throw new IllegalArgumentException();
		}

		// A null kind makes this switch throw NullPointerException.
		switch (kind) {
		case TYPE:
			// A uid absent from the registry does not fail but yields the fixed unknown-type URI.
			return this.mcRegistry.getMetaclassByUid(metaclassId).map(MClassifierDTO::getURI)
					.orElseGet(() -> URI.create("http://www.brarivan.fr/perseus/unknown#Unknown"));
		case RESOURCE_SHAPE:
			// The {mcId} template variable is expanded with the uid; for example, uid 42 gives a
			// path ending in /oslc/shapes/metaclass/42 under the factory's base.
			return this.oslcUriBuilderFactory.builder().path("/oslc/shapes/metaclass/{mcId}")
					.build(metaclassId);
		default:
			throw new IllegalArgumentException();
		}
	}

	@Override
	public boolean canHandle(Object o, UriKind kind) {
		return isSupported(o) && SUPPORTED_KINDS.contains(kind);
	}

	private boolean isSupported(Object o) {
		return (o instanceof Long) || (o instanceof IMetaclass) || (o instanceof MetaclassDTO);
	}
}
