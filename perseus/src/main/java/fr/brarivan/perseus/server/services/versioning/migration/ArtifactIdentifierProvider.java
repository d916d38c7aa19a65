/*
 * Looks up an artifact's identifier for one project from the stored external resources, taking the
 * first value of the Dublin Core identifier property. Each answer, including a missing one, is
 * remembered for the lifetime of the instance.
 */
package fr.brarivan.perseus.server.services.versioning.migration;

import fr.brarivan.perseus.server.IExtResource;
import fr.brarivan.perseus.server.repositories.IExtResourceRepository;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class ArtifactIdentifierProvider {

	private final String projectId;
	private final IExtResourceRepository extResRepository;

	private final Map<String, Optional<String>> identifiersByUrl;

	public ArtifactIdentifierProvider(String projectId, IExtResourceRepository extResRepository) {
		this.projectId = projectId;
		this.extResRepository = extResRepository;
		this.identifiersByUrl = new HashMap<>();
	}

	/**
	 * The length prefix keeps keys unambiguous: url "ab" with config "c" gives "2:abc", while url
	 * "a" with config "bc" gives "1:abc". Keys without a config start with "-" and so never clash
	 * with these.
	 */
	public Optional<String> getArtifactIdentifier(String artifactURL, Optional<String> optConfigUrl) {
		// The cache key combines the URL and the config URL (if any); absent results are cached as well.
		String key = optConfigUrl.map(configUrl -> artifactURL.length() + ":" + artifactURL + configUrl)
				.orElse("-" + artifactURL);
		return identifiersByUrl.computeIfAbsent(key, k -> doGetArtifactIdentifier(artifactURL, optConfigUrl));
	}

	/**
	 * Chooses the with-config or the no-config repository query, then reads the "value" of the
	 * property's first entry as text; if any step yields nothing, the result is empty.
	 */
	private Optional<String> doGetArtifactIdentifier(String artifactURL, Optional<String> optConfigUrl) {
		return optConfigUrl
				.map(configUrl -> extResRepository.findByProjectAndUriWithConfig(projectId, artifactURL, configUrl))
				.orElseGet(() -> extResRepository.findByProjectAndUriWithNoConfig(projectId, artifactURL))
				.map(IExtResource::getProps)
				.map(props -> props.get("http://purl.org/dc/terms/identifier"))
				.map(prop -> prop.get(0))
				.map(prop -> prop.get("value"))
				.map(prop -> prop.asText());
	}
}
