/*
 * Binds the perseus.oslc settings: host name, root services cache validity and size, and nested
 * links and preview groups. It also turns OSLC model object URIs back into ids.
 * extractModelObjectIdFrom accepts only URIs that start with the host name plus "/" and whose path
 * is exactly oslc/model/{project}/{model}/{object}, with a numeric model id.
 */
package fr.brarivan.perseus.server.oslc.config;

import fr.brarivan.perseus.server.oslc.api.IModelObjectUriParser;
import fr.brarivan.perseus.server.services.api.modelobject.BasicModelObjectID;
import fr.brarivan.perseus.server.services.api.modelobject.IModelObjectID;

import java.net.URI;
import java.util.Optional;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties("perseus.oslc")
public class OslcProperties implements IModelObjectUriParser {

	private String hostName;
	/**
	 * OslcRootServicesProvider reads this value once, at construction, as the cache entry
	 * time-to-live in seconds.
	 */
	private int rootservicesCacheValiditySec;
	/**
	 * Read once by OslcRootServicesProvider as the maximum number of heap entries in its cache.
	 */
	private int rootservicesCacheSize;

	private OslcLinksProperties links;
	private OslcPreviewProperties preview;

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	
	public OslcLinksProperties getLinks() {
		return links;
	}

	public void setLinks(OslcLinksProperties links) {
		this.links = links;
	}

	public int getRootservicesCacheValiditySec() {
		return rootservicesCacheValiditySec;
	}

	public void setRootservicesCacheValiditySec(int rootservicesCacheValidity) {
		this.rootservicesCacheValiditySec = rootservicesCacheValidity;
	}

	public int getRootservicesCacheSize() {
		return rootservicesCacheSize;
	}

	public void setRootservicesCacheSize(int rootservicesCacheSize) {
		this.rootservicesCacheSize = rootservicesCacheSize;
	}

	public OslcPreviewProperties getPreview() {
		return preview;
	}

	public void setPreview(OslcPreviewProperties preview) {
		this.preview = preview;
	}

	@Override
	public Optional<IModelObjectID> extractModelObjectIdFrom(URI uri) {
		// The prefix test runs on the whole URI string, so the scheme, host and port must appear
		// exactly as written in hostName. A null URI gives an empty result.
		if (uri == null || !uri.toString().startsWith(hostName + "/")) {
			return Optional.empty();
		}
		// For example, "/oslc/model/p1/42/o7" splits to ["", "oslc", "model", "p1", "42", "o7"],
		// giving 6 segments. split drops trailing empty strings, so a trailing slash is tolerated,
		// but any extra or missing segment fails.
		final String[] pathSegments = uri.getPath().split("/");
		if (pathSegments.length != 6 || !pathSegments[0].isEmpty() || !"oslc".equals(pathSegments[1]) || !"model".equals(pathSegments[2])) {
			return Optional.empty();
		}
		try {
			final String projectId = pathSegments[3];
			final long modelId = Long.parseLong(pathSegments[4]);
			final String objectId = pathSegments[5];
			return Optional.of(new BasicModelObjectID(projectId, modelId, objectId));
		} catch (IllegalArgumentException e) {
			return Optional.empty();
		}
	}

}
