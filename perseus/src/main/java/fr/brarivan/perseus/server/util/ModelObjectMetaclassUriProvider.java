/*
 * Gives model objects URIs derived from their metaclass uid, for the TYPE and RESOURCE_SHAPE kinds
 * only. TYPE is looked up in the metaclass registry, and RESOURCE_SHAPE is built from the injected
 * OSLC URI builder factory. canHandle reports the same object and kind combinations that getURI
 * accepts.
 */
package fr.brarivan.perseus.server.util;

import fr.brarivan.perseus.server.IModelObject;
import fr.brarivan.perseus.server.common.services.api.IUriProvider;
import fr.brarivan.perseus.server.dto.meta.AbstractMClassifierDTO;
import fr.brarivan.perseus.server.meta.services.api.IMetaclassRegistry;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.springframework.lang.NonNull;
import org.springframework.web.util.UriBuilderFactory;

public class ModelObjectMetaclassUriProvider implements IUriProvider {

	/**
	 * This must list the same kinds as the switch in getURI, or canHandle and getURI disagree.
	 */
	private static final List<UriKind> SUPPORTED_KINDS = Arrays.asList(
		UriKind.RESOURCE_SHAPE,
		UriKind.TYPE
	);

	@NonNull
	private final UriBuilderFactory oslcUriBuilderFactory;

	@NonNull
	private final IMetaclassRegistry mcRegistry;

	public ModelObjectMetaclassUriProvider(UriBuilderFactory oslcUriBuilderFactory, IMetaclassRegistry mcRegistry) {
		this.oslcUriBuilderFactory = Objects.requireNonNull(oslcUriBuilderFactory);
		this.mcRegistry = Objects.requireNonNull(mcRegistry);
	}

	@Override
	public URI getURI(Object o, UriKind kind) {
		if (o instanceof IModelObject) {
			IModelObject mo = (IModelObject)o;
			final long metaclassId = mo.getMetaclassUid();
			switch (kind) {
				case TYPE:
					return mcRegistry.getMetaclassByUid(metaclassId)
						.map(AbstractMClassifierDTO::getURI)
						.orElseGet(() -> URI.create("http://www.vendor.example/perseus/unknown#Unknown"));
				case RESOURCE_SHAPE:
					return oslcUriBuilderFactory.builder()
						.path("/oslc/shapes/metaclass/{mcId}")
						.build(metaclassId);
				default:
					throw new IllegalArgumentException();
			}
		} else {
			throw new IllegalArgumentException();
		}
	}

	public boolean canHandle(Object o, UriKind kind) {
		return isSupported(o) && SUPPORTED_KINDS.contains(kind);
	}

	private boolean isSupported(Object o) {
		return o instanceof IModelObject;
	}

}
