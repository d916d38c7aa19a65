/*
 * Gathers the link additions and deletions to apply to one object of one model, identified by a
 * numeric model id and a string object id. Callers start with forModelObject, chain the optional
 * title, the backlink flag and individual changes on the Builder, then call build, which hands the
 * accumulated lists to the record constructor. The constructor copies both lists into unmodifiable
 * collections, so later builder calls do not alter an instance already built, and it rejects an
 * instance that holds no change at all.
 */
package fr.brarivan.perseus.server.oslc.api;

import fr.brarivan.perseus.server.ModelObjectID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Structure holding the representation of changes impacting an object.
 * 
 */
public record ModelObjectLinkChanges(long modelId, String objectId, String objectTitle, boolean ignoreBacklinks,
		Collection<LinkAddition> adds, Collection<ILinkDeletion> deletes) {

	public ModelObjectLinkChanges(long modelId, String objectId, String objectTitle, boolean ignoreBacklinks,
			Collection<LinkAddition> adds, Collection<ILinkDeletion> deletes) {
		this.modelId = modelId;
		this.objectId = Objects.requireNonNull(objectId);
		// The title may be null; only the object id is required.
		this.objectTitle = objectTitle;
		this.ignoreBacklinks = ignoreBacklinks;
		this.adds = Collections.unmodifiableCollection(new ArrayList<>(adds));
		this.deletes = Collections.unmodifiableCollection(new ArrayList<>(deletes));
		// The check reads the original arguments after they are copied, so a builder with no
		// addAddition or addDeletion call fails here with IllegalArgumentException.
		if (adds.isEmpty() && deletes.isEmpty()) {
			throw new IllegalArgumentException("At least one change must be present.");
		}
	}

	/**
	 * Builds a new combined identifier from modelId and objectId on each call.
	 */
	public ModelObjectID modelObjectId() {
		return new ModelObjectID(this.modelId, this.objectId);
	}

	public static Builder forModelObject(long modelId, String objectId) {
		return new Builder(modelId, objectId);
	}

	/**
	 * Mutable builder to be used for the creation of {@link ModelObjectLinkChanges} instances.
	 */
	public static final class Builder {

		private final long modelId;
		private final String objectId;
		private String objectTitle;
		private boolean ignoreBacklinks;
		private final List<LinkAddition> adds = new ArrayList<>();
		private final List<ILinkDeletion> deletes = new ArrayList<>();

		private Builder(long modelId, String objectId) {
			this.modelId = modelId;
			this.objectId = Objects.requireNonNull(objectId);
		}

		public Builder withObjectTitle(String aTitle) {
			this.objectTitle = aTitle;
			return this;
		}

		public Builder withIgnoreBacklinks(boolean flag) {
			this.ignoreBacklinks = flag;
			return this;
		}

		public Builder addAddition(LinkAddition add) {
			this.adds.add(Objects.requireNonNull(add));
			return this;
		}

		public Builder addDeletion(ILinkDeletion delete) {
			this.deletes.add(Objects.requireNonNull(delete));
			return this;
		}

		public ModelObjectLinkChanges build() {
			return new ModelObjectLinkChanges(this.modelId, this.objectId, this.objectTitle, this.ignoreBacklinks,
					this.adds, this.deletes);
		}
	}
}
