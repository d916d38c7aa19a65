package fr.brarivan.perseus.server.services.api.dto.versioning;

/**
 * A link of a model object to a resource (its URI) with the title shown for it.
 */
public class Link {

	private String resource;
	private String title;

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String toString() {
		return String.format("{\"resource\": \"%s\", \"title\": \"%s\"}", resource, title);
	}

}
