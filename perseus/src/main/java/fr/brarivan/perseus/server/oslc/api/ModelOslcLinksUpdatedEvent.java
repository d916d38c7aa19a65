package fr.brarivan.perseus.server.oslc.api;

import fr.brarivan.perseus.server.IMOExtResource;
import fr.brarivan.perseus.server.services.AbstractModelDataUpdated;

import java.time.Clock;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Domain event published after having computed the new IOSLCLink when the model has been updated.
 */
public class ModelOslcLinksUpdatedEvent extends AbstractModelDataUpdated<IModelOslcLinksInput> {

	private static final long serialVersionUID = 1L;

	private final List<IMOExtResource> links;
	private final Optional<String> configurationURI;
	private final Predicate<IMOExtResource> hasChangedActiveStatePredicate;
	private final String projectId;

	/**
	 * Constructor.
	 * 
	 * @param source
	 *            The source of the event
	 * @param input
	 *            Original {@link IModelOslcLinksInput} data
	 * @param projectId
	 *            The project identifier
	 * @param links
	 *            The links
	 * @param configurationURI
	 *            The optional configuration URI
	 * @param hasChangedActiveStatePredicate
	 *            Tells whether a link has changed its active state
	 */
	public ModelOslcLinksUpdatedEvent(Object source, IModelOslcLinksInput input, String projectId,
			List<IMOExtResource> links, Optional<String> configurationURI,
			Predicate<IMOExtResource> hasChangedActiveStatePredicate) {
		// The two constructors differ only in the clock passed to the parent, which sets the event
		// time.
		super(source, input);
		this.projectId = Objects.requireNonNull(projectId);
		// The list is kept as given, so changes by its owner remain visible through getLinks.
		this.links = Objects.requireNonNull(links);
		this.configurationURI = Objects.requireNonNull(configurationURI);
		this.hasChangedActiveStatePredicate = Objects.requireNonNull(hasChangedActiveStatePredicate);
	}

	public ModelOslcLinksUpdatedEvent(Object source, IModelOslcLinksInput input, String projectId,
			List<IMOExtResource> links, Optional<String> configurationURI,
			Predicate<IMOExtResource> hasChangedActiveStatePredicate, Clock clock) {
		super(source, input, clock);
		this.projectId = Objects.requireNonNull(projectId);
		this.links = Objects.requireNonNull(links);
		this.configurationURI = Objects.requireNonNull(configurationURI);
		this.hasChangedActiveStatePredicate = Objects.requireNonNull(hasChangedActiveStatePredicate);
	}

	public List<IMOExtResource> getLinks() {
		// Read-only view; callers cannot modify the list through it.
		return Collections.unmodifiableList(this.links);
	}

	/**
	 * Delegates to the predicate supplied at construction; no state is computed here.
	 */
	public boolean hasChangedActiveState(IMOExtResource moer) {
		return this.hasChangedActiveStatePredicate.test(moer);
	}

	@Override
	public IModelOslcLinksInput getInput() {
		return input;
	}

	public Optional<String> getConfigurationURI() {
		return configurationURI;
	}

	public String getProjectId() {
		return projectId;
	}

	public long getModelId() {
		// Same id as getInput().modelId().
		return input.modelId();
	}
}
