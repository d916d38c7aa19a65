/*
 * Labels model objects. The name is the object's own name, or else the metaclass label from the
 * registry. The icon URI is "/api/images" followed by the icon service's path for the object's
 * icon hash and metaclass uid.
 */
package fr.brarivan.perseus.server.services;

import fr.brarivan.perseus.server.IModelObject;
import fr.brarivan.perseus.server.common.services.api.ILabelProvider;
import fr.brarivan.perseus.server.dto.meta.MetaclassDTO;
import fr.brarivan.perseus.server.meta.services.api.IMetaclassRegistry;
import fr.brarivan.perseus.server.services.api.IIconService;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriBuilderFactory;

@Component
public class ModelObjectLabelProvider implements ILabelProvider<IModelObject> {

    @NonNull
    private final UriBuilderFactory uriBuilderFactory;

    @NonNull
    private final IMetaclassRegistry mcRegistry;

    @NonNull
    private final ILabelProvider<MetaclassDTO> metaclassDTOLabelProvider;

    @NonNull
    private final IIconService iconService;

    public ModelObjectLabelProvider(UriBuilderFactory uriBuilderFactory, IMetaclassRegistry mcRegistry, ILabelProvider<MetaclassDTO> metaclassDTOLabelProvider, IIconService iconService) {
        this.uriBuilderFactory = Objects.requireNonNull(uriBuilderFactory);
        this.mcRegistry = Objects.requireNonNull(mcRegistry);
        this.metaclassDTOLabelProvider = Objects.requireNonNull(metaclassDTOLabelProvider);
        this.iconService = Objects.requireNonNull(iconService);
    }

    @Override
    public String getName(IModelObject mo) {
        // Only a null name triggers the fallback; an empty string is returned as it is.
        return Optional.ofNullable(mo.getName()).orElseGet(() -> {
            // "<Unnamed Object>" is used when the metaclass uid is not in the registry.
            return this.mcRegistry.getMetaclassByUid(mo.getMetaclassUid()).map(metaclassDTOLabelProvider::getName).orElse("<Unnamed Object>");
        });
    }

    @Override
    public URI getIconURI(IModelObject mo) {
        // The icon path is appended directly after "/api/images" with no separator added, then
        // built through the injected factory.
        return this.uriBuilderFactory.uriString("/api/images" + this.iconService.getIconPath(mo.getIconHash(), mo.getMetaclassUid())).build();
    }
}
