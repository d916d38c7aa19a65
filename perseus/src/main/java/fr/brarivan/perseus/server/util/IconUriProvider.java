/*
 * Resolves icon URIs for model objects and metaclasses. A model object with its own icon hash gets
 * a URI from that hash; otherwise the request goes back through getURI with the object's metaclass
 * uid, which is looked up in the registry so the metaclass name selects a static .gif icon, with
 * an unknown-type image as fallback. Only the ICON kind is served, and canHandle mirrors the
 * accepted types.
 */
package fr.brarivan.perseus.server.util;

import fr.brarivan.perseus.server.IModelObject;
import fr.brarivan.perseus.server.common.services.api.IUriProvider;
import fr.brarivan.perseus.server.dto.meta.MetaclassDTO;
import fr.brarivan.perseus.server.meta.entities.IMetaclass;
import fr.brarivan.perseus.server.meta.services.api.IMetaclassRegistry;

import java.net.URI;
import java.util.Arrays;
import java.util.Objects;

import org.springframework.lang.NonNull;
import org.springframework.web.util.UriBuilderFactory;

public class IconUriProvider implements IUriProvider {

	@NonNull
	private final UriBuilderFactory oslcUriBuilderFactory;

	@NonNull
	private final IMetaclassRegistry mcRegistry;

	public IconUriProvider(UriBuilderFactory oslcUriBuilderFactory, IMetaclassRegistry mcRegistry) {
		this.oslcUriBuilderFactory = Objects.requireNonNull(oslcUriBuilderFactory);
		this.mcRegistry = Objects.requireNonNull(mcRegistry);
	}

	@Override
	public URI getURI(Object o, UriKind kind) {
		switch (kind) {
			case ICON:
				if (o instanceof IModelObject) {
					IModelObject mo = (IModelObject)o;
					if (mo.getIconHash() != null) {
						return oslcUriBuilderFactory.builder()
							.path("/api/images/icons/{hash}")
							.build(mo.getIconHash());
					}
					// No icon hash, so retry with the metaclass uid and let the Long branch below
					// resolve it through the registry.
					return getURI(mo.getMetaclassUid(), kind);
				} else if (o instanceof IMetaclass) {
					IMetaclass mc = (IMetaclass)o;
					return getIconURI(mc.getName());
				} else if (o instanceof MetaclassDTO) {
					MetaclassDTO metaclassDTO = (MetaclassDTO)o;
					return getIconURI(metaclassDTO.getName());
				} else if (o instanceof Long) {
					Long metaclassUid = (Long)o;
					// A uid the registry doesn't know yields the static UnknownType.png URI rather
					// than an error.
					return mcRegistry.getMetaclassByUid(metaclassUid)
						.map(metaclass -> getIconURI(metaclass.getName()))
						.orElseGet(() -> oslcUriBuilderFactory.uriString("/api/images/static/images/UnknownType.png").build());
				}
				break;
			default:
				break;
		}
		// Reached for any kind other than ICON, and for unsupported objects under ICON.
		throw new IllegalArgumentException();
	}
	
	/**
	 * For example, the name Block becomes /api/images/static/icons/Block.gif.
	 */
	private URI getIconURI(String mcName) {
		return oslcUriBuilderFactory.uriString("/api/images/static/icons/{mClassifierName}")
			.build(mcName + ".gif");
	}

	public boolean canHandle(Object o, UriKind kind) {
		return isSupported(o)
			&& Arrays.asList(
				UriKind.ICON
			).contains(kind);
	}

	private boolean isSupported(Object o) {
		boolean isModelObject = o instanceof IModelObject;
		boolean isMetaclass = o instanceof IMetaclass || o instanceof MetaclassDTO || o instanceof Long;
		return isModelObject || isMetaclass;
	}

}
