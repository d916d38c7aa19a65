/*
 * Immutable value describing an attachment by its name, its data hash and its artifact URLs
 * grouped by association URI. The nested Builder collects links in insertion order and freezes
 * them on build.
 */
package fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public record AttachmentDTO(String name, String dataHash, Map<String, List<String>> artifactUrlsByAssocUri) {

	/**
	 * Rejects null for every component with NullPointerException; build() passes name and dataHash
	 * unchecked, so a builder missing either of them fails here.
	 */
	public AttachmentDTO {
		name = Objects.requireNonNull(name);
		dataHash = Objects.requireNonNull(dataHash);
		artifactUrlsByAssocUri = Objects.requireNonNull(artifactUrlsByAssocUri);
	}

	public static Builder newAttachment() {
		return new Builder();
	}
	
	public boolean hasLinks() {
		return !this.artifactUrlsByAssocUri.isEmpty();
	}

	public static final class Builder {
		private String name;
		private String dataHash;
		private final Map<String, List<String>> artifactUrlsByAssocUri = new LinkedHashMap<>();

		private Builder() {
		}

		public Builder name(String name) {
			this.name = Objects.requireNonNull(name);
			return this;
		}

		public Builder dataHash(String dataHash) {
			this.dataHash = Objects.requireNonNull(dataHash);
			return this;
		}

		/**
		 * Groups URLs per association URI and creates each list on first use, so linking (a, u1),
		 * (a, u2), (b, u3) yields a=[u1, u2] and b=[u3]. Duplicate URLs are kept.
		 */
		public Builder linkToArtifact(String assocUri, String artifactUrl) {
			this.artifactUrlsByAssocUri.computeIfAbsent(assocUri, u -> new ArrayList<>()).add(artifactUrl);
			return this;
		}

		public AttachmentDTO build() {
			Map<String, List<String>> map = new LinkedHashMap<>(this.artifactUrlsByAssocUri.size());
			// Ensure immutability
			this.artifactUrlsByAssocUri.entrySet().forEach(e -> map.put(e.getKey(), List.copyOf(e.getValue())));

			return new AttachmentDTO(this.name, this.dataHash, Collections.unmodifiableMap(map));
		}
	}

}
