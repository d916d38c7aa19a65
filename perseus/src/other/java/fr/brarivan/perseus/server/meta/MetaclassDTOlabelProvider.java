/*
 * Spring component that gives metaclass DTOs a display label and an icon URI. A metaclass named
 * "Analysis" or "DAnalysis" whose metamodel URI starts with the representations prefix gets a
 * fixed label, and any other gets "<Unnamed X>". Icons point to a static GIF named after the
 * class, built through the injected UriBuilderFactory.
 */
package fr.brarivan.perseus.server.meta;

import fr.brarivan.perseus.server.common.services.api.ILabelProvider;
import fr.brarivan.perseus.server.dto.meta.MetaclassDTO;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriBuilderFactory;

@Component
public class MetaclassDTOlabelProvider implements ILabelProvider<MetaclassDTO> {

	@NonNull
	private final UriBuilderFactory uriBuilderFactory;

	public MetaclassDTOlabelProvider(UriBuilderFactory uriBuilderFactory) {
		this.uriBuilderFactory = Objects.requireNonNull(uriBuilderFactory);
	}

	@Override
	public String getName(MetaclassDTO mc) {
		final String label;
		// "DAnalysis" and "Analysis" both get this label only under the representations
		// namespace.
		if (("DAnalysis".equals(mc.getName()) || "Analysis".equals(mc.getName())) && mc.getMetamodelURI().toString().startsWith("http://www.brarivan.fr/perseus/server/representations")) {
			label = "Representations per Viewpoint";
		} else {
			label = defaultUnnamedLabel(mc);
		}
		return label;
	}

	@Override
	public URI getIconURI(MetaclassDTO mc) {
		// For the name "Diagram", this expands to /api/images/static/icons/Diagram.gif.
		return uriBuilderFactory.uriString("/api/images/static/icons/{mClassifierName}").build(mc.getName() + ".gif");
	}

	private String defaultUnnamedLabel(MetaclassDTO mc) {
		// X is the class name, or "Object" when the name is null or blank. "Node" gives "<Unnamed
		// Node>", and "  " gives "<Unnamed Object>".
		return String.format("<Unnamed %s>", Optional.ofNullable(mc.getName()).filter(n -> !n.isBlank()).orElse("Object"));
	}
}
