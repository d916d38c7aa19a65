/*
 * Jackson-serialized snapshot of one model object, grouping its intrinsic data, derived data and
 * typed link lists; the has* checks are left out of the JSON.
 */
package fr.brarivan.perseus.server.services.api.dto.versioning;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

public class ModelObjectSnapshot {

	private DerivedModelObjectData derived;
	
	private IntrinsicModelObjectData intrinsic;
	
	private List<LinksByType> links;

	public DerivedModelObjectData getDerived() {
		return derived;
	}

	public void setDerived(DerivedModelObjectData derived) {
		this.derived = derived;
	}

	public IntrinsicModelObjectData getIntrinsic() {
		return intrinsic;
	}

	public void setIntrinsic(IntrinsicModelObjectData intrinsic) {
		this.intrinsic = intrinsic;
	}

	public List<LinksByType> getLinks() {
		return links;
	}

	public void setLinks(List<LinksByType> links) {
		this.links = links;
	}
	
	@JsonIgnore
	public boolean hasIntrinsic() {
		return this.intrinsic != null;
	}
	
	/**
	 * Derived data counts as present only when non-null and not empty, whereas intrinsic data only
	 * needs to be non-null.
	 */
	@JsonIgnore
	public boolean hasDerived() {
		return this.derived != null && !this.derived.isEmpty();
	}
	
	@JsonIgnore
	public boolean hasLinks() {
		return this.links != null && !this.links.isEmpty();
	}
	
}
