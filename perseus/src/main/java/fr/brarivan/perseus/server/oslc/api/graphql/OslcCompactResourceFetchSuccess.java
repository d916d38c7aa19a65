package fr.brarivan.perseus.server.oslc.api.graphql;

import java.util.Objects;

/**
 * A compact resource fetched from a friend: its title and, when the friend gives one, its icon.
 */
public class OslcCompactResourceFetchSuccess extends AbstractOslcCompactResourceFetchResult {

	private String title;

	private String iconUrl;

	public OslcCompactResourceFetchSuccess(String artifactUrl, String title) {
		super(artifactUrl);
		this.title = Objects.requireNonNull(title);
	}

	public String getTitle() {
		return this.title;
	}

	public String getIconUrl() {
		return this.iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
}
