/*
 * Spring component that gives qualified metaclass names a display label and an icon URI. It
 * mirrors the DTO label provider but relies on isAnalysis to pick the fixed "Representations per
 * Viewpoint" label, so the namespace prefix check lives in the record.
 */
package fr.brarivan.perseus.server.meta;

import fr.brarivan.perseus.server.common.services.api.ILabelProvider;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriBuilderFactory;

@Component
public class MetaclassQNameLabelProvider implements ILabelProvider<MetaclassQName> {

	@NonNull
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
			label = defaultUnnamedLabel(mc);
		}
		return label;
	}

	@Override
	public URI getIconURI(MetaclassQName mc) {
		return uriBuilderFactory.uriString("/api/images/static/icons/{mClassifierName}").build(mc.name() + ".gif");
	}

	private String defaultUnnamedLabel(MetaclassQName mc) {
		// The record constructor rejects a null name, but an empty name, as in new
		// MetaclassQName("", ns), still falls back to "<Unnamed Object>".
		return String.format("<Unnamed %s>", Optional.ofNullable(mc.name()).filter(n -> !n.isBlank()).orElse("Object"));
	}
}
