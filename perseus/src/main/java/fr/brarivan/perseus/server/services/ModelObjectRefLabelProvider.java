/*
 * Labels references to model objects. The name is the reference's own name, or else the referenced
 * metaclass's label. The icon URI is "/api/images" followed by the icon service's path, keyed by
 * icon hash and metaclass name rather than uid.
 */
package fr.brarivan.perseus.server.services;

import fr.brarivan.perseus.server.common.services.api.ILabelProvider;
import fr.brarivan.perseus.server.dto.meta.MetaclassDTO;
import fr.brarivan.perseus.server.meta.services.api.IMetaclassRegistry;
import fr.brarivan.perseus.server.services.api.IIconService;
import fr.brarivan.perseus.server.services.api.dto.model.ModelObjectRef;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriBuilderFactory;

@Component
public class ModelObjectRefLabelProvider implements ILabelProvider<ModelObjectRef> {

    @NonNull
    private final UriBuilderFactory uriBuilderFactory;

    @NonNull
    private final IMetaclassRegistry mcRegistry;

    @NonNull
    private final ILabelProvider<MetaclassDTO> metaclassDTOLabelProvider;

    @NonNull
    private final IIconService iconService;

    public ModelObjectRefLabelProvider(UriBuilderFactory uriBuilderFactory, IMetaclassRegistry mcRegistry, ILabelProvider<MetaclassDTO> metaclassDTOLabelProvider, IIconService iconService) {
        this.uriBuilderFactory = Objects.requireNonNull(uriBuilderFactory);
        this.mcRegistry = Objects.requireNonNull(mcRegistry);
        this.metaclassDTOLabelProvider = Objects.requireNonNull(metaclassDTOLabelProvider);
        this.iconService = Objects.requireNonNull(iconService);
    }

    @Override
    public String getName(ModelObjectRef mor) {
        // Only a null name triggers the fallback.
        return Optional.ofNullable(mor.getName()).orElseGet(() -> {
            // With no metaclass reference the label is an empty string. A reference whose uid is
            // unknown to the registry gets "<Unnamed Object>" instead.
            if (mor.getMetaclassRef() != null) {
                return this.mcRegistry.getMetaclassByUid(mor.getMetaclassRef().getUid()).map(metaclassDTOLabelProvider::getName).orElse("<Unnamed Object>");
            }
            return "";
        });
    }

    @Override
    public URI getIconURI(ModelObjectRef mor) {
        // Requires a non-null metaclass reference, because its name is read without a null check.
        // The path is keyed by that name, not by a uid.
        return this.uriBuilderFactory.uriString("/api/images" + this.iconService.getIconPath(mor.getIconHash(), mor.getMetaclassRef().getName())).build();
    }
}
