package fr.brarivan.perseus.server.meta;

import fr.brarivan.perseus.server.dto.meta.MetamodelInfo;

import java.time.Clock;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.springframework.context.ApplicationEvent;

/**
 * An immutable event sent when metamodel packages were registered in the system.
 *
 */
public final class MetamodelsRegisteredEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	private final List<MetamodelInfo> metamodelInfos;

	/**
	 * @param source
	 *            non {@code null}
	 * @param metamodelInfos
	 *            non {@code null}, non empty {@link List} of {@link MetamodelInfo} elements
	 * @param clock
	 *            non {@code null}
	 */
	public MetamodelsRegisteredEvent(Object source, List<MetamodelInfo> metamodelInfos, Clock clock) {
		// The Clock sets the event timestamp, which keeps it testable.
		super(source, clock);
		// The null check runs before the empty check. The wrapper is a read-only view, so later
		// changes to the caller's list still show through.
		this.metamodelInfos = Collections.unmodifiableList(Objects.requireNonNull(metamodelInfos));
		// An event with no metamodels is rejected with IllegalArgumentException.
		if (metamodelInfos.isEmpty()) {
			throw new IllegalArgumentException();
		}
	}


	public List<MetamodelInfo> getMetamodelInfos() {
		return metamodelInfos;
	}

}
