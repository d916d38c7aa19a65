/*
 * Gives each metaclass DTO a display label and an icon URI as a Spring component: analysis
 * metaclasses get a fixed label, and all others get an "<Unnamed …>" label built from their name.
 */
package fr.brarivan.perseus.server.meta;

import fr.brarivan.perseus.server.common.services.api.ILabelProvider;
import fr.brarivan.perseus.server.dto.meta.MetaclassDTO;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Component;
import org.springframework.web.util.UriBuilderFactory;

@Component
public class MetaclassDTOlabelProvider implements ILabelProvider<MetaclassDTO> {

	private final UriBuilderFactory uriBuilderFactory;

	public MetaclassDTOlabelProvider(UriBuilderFactory uriBuilderFactory) {
		this.uriBuilderFactory = Objects.requireNonNull(uriBuilderFactory);
	}

	@Override
	public String getName(MetaclassDTO mc) {
		final String label;
		// && binds tighter than ||, so "DAnalysis" matches under any metamodel URI while
		// "Analysis" also needs the representations URI prefix; a null name matches neither.
		if ("DAnalysis".equals(mc.getName())
				|| "Analysis".equals(mc.getName()) && mc.getMetamodelURI().toString().startsWith("http://www.vendor.example/perseus/server/representations")) {
			label = "Representations per Viewpoint";
		} else {
			label = this.defaultUnnamedLabel(mc);
		}
		return label;
	}

	@Override
	public URI getIconURI(MetaclassDTO mc) {
		// The template variable is expanded with the name plus ".gif", so "Node" yields
		// /api/images/static/icons/Node.gif.
		return uriBuilderFactory.uriString("/api/images/static/icons/{mClassifierName}").build(
				mc.getName() + ".gif" //$NON-NLS-1$
				);
	}

	private String defaultUnnamedLabel(MetaclassDTO mc) {
		return String.format("<Unnamed %s>", //$NON-NLS-1$
				Optional.ofNullable(mc.getName()).filter(s -> !s.isBlank()).orElse("Object")); //$NON-NLS-1$
	}
}
