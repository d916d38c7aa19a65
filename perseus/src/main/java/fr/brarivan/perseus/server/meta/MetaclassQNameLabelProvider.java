/*
 * Gives a metaclass qualified name the same label and icon URI scheme as the DTO provider, but
 * leaves the analysis test to the name's own isAnalysis.
 */
package fr.brarivan.perseus.server.meta;

import fr.brarivan.perseus.server.common.services.api.ILabelProvider;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Component;
import org.springframework.web.util.UriBuilderFactory;

@Component
public class MetaclassQNameLabelProvider implements ILabelProvider<MetaclassQName> {

	private final UriBuilderFactory uriBuilderFactory;

	public MetaclassQNameLabelProvider(UriBuilderFactory uriBuilderFactory) {
		this.uriBuilderFactory = Objects.requireNonNull(uriBuilderFactory);
	}

	@Override
	public String getName(MetaclassQName mc) {
		final String label;
		if (mc.isAnalysis()) {
			label = "Representations per Viewpoint";
		} else {
			label = this.defaultUnnamedLabel(mc);
		}
		return label;
	}

	@Override
	public URI getIconURI(MetaclassQName mc) {
		// The icon file name is the name plus ".gif", resolved against the factory's base URI.
		return uriBuilderFactory.uriString("/api/images/static/icons/{mClassifierName}").build(
				mc.name() + ".gif" //$NON-NLS-1$
				);
	}

	/**
	 * A null or blank name falls back to "Object", giving "<Unnamed Object>"; a name such as
	 * "Task" gives "<Unnamed Task>".
	 */
	private String defaultUnnamedLabel(MetaclassQName mc) {
		return String.format("<Unnamed %s>", //$NON-NLS-1$
				Optional.ofNullable(mc.name()).filter(s -> !s.isBlank()).orElse("Object")); //$NON-NLS-1$
	}
}
