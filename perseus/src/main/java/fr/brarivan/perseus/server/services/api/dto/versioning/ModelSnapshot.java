/*
 * Model snapshot whose intrinsic part is required and derived part optional, with a builder that
 * can merge partial builders.
 */
package fr.brarivan.perseus.server.services.api.dto.versioning;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Objects;

/**
 * A snapshot of a model.
 */
public record ModelSnapshot(IntrinsicModelData intrinsic, DerivedModelData derived) {

	public ModelSnapshot(@Nonnull IntrinsicModelData intrinsic, @Nullable DerivedModelData derived) {
		this.intrinsic = Objects.requireNonNull(intrinsic);
		this.derived = derived;
	}
		
	@JsonIgnore
	public static ModelSnapshotBuilder newModelSnapshot() {
		return new ModelSnapshotBuilder();
	}


	/**
	 * Builder for {@link ModelSnapshot}
	 */
	public static final class ModelSnapshotBuilder {
		
		private IntrinsicModelData intrinsic;
		
		private DerivedModelData derived;
		
		private ModelSnapshotBuilder() {
		}
		
		public ModelSnapshotBuilder withIntrinsic(IntrinsicModelData anIntrinsic) {
			this.intrinsic = Objects.requireNonNull(anIntrinsic);
			return this;
		}
		
		public ModelSnapshotBuilder withDerived(DerivedModelData aDerived) {
			this.derived = aDerived;
			return this;
		}
		
		/**
		 * Throws NullPointerException through the record constructor if no intrinsic data was set.
		 */
		public ModelSnapshot build() {
			return new ModelSnapshot(intrinsic, derived);
		}
		
		/**
		 * Fills only the fields still null here from other, so values already set win. For
		 * example, a builder holding only intrinsic data, merged with one holding both, takes just
		 * the other's derived data.
		 */
		public ModelSnapshotBuilder merge(ModelSnapshotBuilder other) {
			if (this.intrinsic==null) {
				this.intrinsic = other.intrinsic;
			}
			if (this.derived==null) {
				this.derived = other.derived;
			}
			return this;
		}
		
	}
	
}
