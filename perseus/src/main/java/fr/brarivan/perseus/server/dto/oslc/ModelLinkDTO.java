package fr.brarivan.perseus.server.dto.oslc;

import fr.brarivan.perseus.server.dto.PName;

/**
 * A link of a model object to an artifact of another server, typed by a prefixed link type.
 */
public class ModelLinkDTO {

	private String objectId;
	private PName linkType;
	private String artifactURL;
	private String title;

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public PName getLinkType() {
		return linkType;
	}

	public void setLinkType(PName linkType) {
		this.linkType = linkType;
	}

	public String getArtifactURL() {
		return artifactURL;
	}

	public void setArtifactURL(String artifactURL) {
		this.artifactURL = artifactURL;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
