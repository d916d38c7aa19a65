/*
 * Orders model object nodes by the plain text of their styled labels, joining the text of every
 * fragment and comparing with a locale-aware Collator.
 */
package fr.brarivan.perseus.server.util;

import fr.brarivan.perseus.server.services.api.dto.model.IModelObjectNode;

import java.text.Collator;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.sirius.components.core.api.ILabelService;
import org.eclipse.sirius.components.core.api.labels.StyledStringFragment;
import org.springframework.stereotype.Component;

/**
 * A {@link Comparator} based on {@link ILabelService#getStyledLabel(Object)}.
 * 
 * @see Comparable
 */
@Component
public final class RepresentationComparator implements Comparator<IModelObjectNode> {

	private final ILabelService labelService;

	/**
	 * Constructor.
	 * 
	 * @param labelService injected depedency
	 */
	public RepresentationComparator(ILabelService labelService) {
		super();
		this.labelService = labelService;
	}

	@Override
	public int compare(IModelObjectNode o1, IModelObjectNode o2) {
		// A null node or a null styled label gives a null label; fragment texts are joined with no
		// separator, so fragments Foo and Bar read as FooBar.
		final String label1 = Optional.ofNullable(o1)
				.map(o -> labelService.getStyledLabel(o))
				.map(sl -> sl.styledStringFragments()
						.stream()
						.map(StyledStringFragment::text)
						.collect(Collectors.joining()))
				.orElse(null);
		final String label2 = Optional.ofNullable(o2)
				.map(o -> labelService.getStyledLabel(o))
				.map(sl -> sl.styledStringFragments()
						.stream()
						.map(StyledStringFragment::text)
						.collect(Collectors.joining()))
				.orElse(null);

		// Null labels sort before any non-null label, and two null labels compare equal.
		if (label1 == null) {
			return label2 == null ? 0 : -1;
		}

		if (label2 == null) {
			return 1;
		}

		// Collator.getInstance uses the default locale, so the order can differ between JVM
		// locales.
		return Collator.getInstance().compare(label1, label2);
	}
}
