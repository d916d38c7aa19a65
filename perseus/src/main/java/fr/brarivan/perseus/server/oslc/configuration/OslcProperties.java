/*
 * Spring Boot binds the perseus.oslc settings into this component: host name, root services cache
 * size and validity, plus the nested links and preview groups. It also parses model object URIs,
 * using the host name to decide whether a URI belongs to this server.
 */
package fr.brarivan.perseus.server.oslc.configuration;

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
	 * Time to live, in seconds, of each cached root services entry.
	 */
	private int rootservicesCacheValiditySec;
	/**
	 * Maximum number of root services entries held on heap.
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

	public fr.brarivan.perseus.server.oslc.configuration.OslcPreviewProperties getPreview() {
		return preview;
	}

	public void setPreview(fr.brarivan.perseus.server.oslc.configuration.OslcPreviewProperties preview) {
		this.preview = preview;
	}

	/**
	 * @see IModelObjectUriParser#extractModelObjectIdFrom(URI)
	 */
	@Override
	public Optional<IModelObjectID> extractModelObjectIdFrom(URI uri) {
		// Only URIs whose full text starts with the host name followed by a slash are considered;
		// anything else, including null, yields an empty result.
		if (uri != null && uri.toString().startsWith(hostName + "/")) {
			// For example, with host name H and URI H/oslc/model/p1/42/o7, the path
			// /oslc/model/p1/42/o7 splits into an empty segment, oslc, model, p1, 42 and o7. Since
			// split drops trailing empty strings, a trailing slash still gives six segments.
			final String[] pathSegments = uri.getPath().split("/");
			// The leading empty segment proves the path was absolute; any extra or missing segment
			// rejects the URI.
			if (pathSegments.length == 6
					&& pathSegments[0].isEmpty()
					&& "oslc".equals(pathSegments[1])
					&& "model".equals(pathSegments[2])) {
				try {
					final String projectId = pathSegments[3];
					// The model id must be a decimal long; 42 parses, while a non-numeric value
					// throws NumberFormatException, which is an IllegalArgumentException and so
					// ends in an empty result.
					final long modelId = Long.parseLong(pathSegments[4]);
					final String objectId = pathSegments[5];
					return Optional.of(new BasicModelObjectID(projectId, modelId, objectId));
				} catch (IllegalArgumentException e) {
					return Optional.empty();
				}
			} else {
				return Optional.empty();
			}
		} else {
			return Optional.empty();
		}
	}

}
