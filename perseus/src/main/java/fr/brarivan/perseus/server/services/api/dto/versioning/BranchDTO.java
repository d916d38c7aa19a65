package fr.brarivan.perseus.server.services.api.dto.versioning;

import java.util.Objects;

/**
 * A branch of a history as shown to clients: its id and title.
 */
public final class BranchDTO {

	private final String id;
	private final String title;

	public BranchDTO(String id, String title) {
		this.id = Objects.requireNonNull(id);
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

}
