/*
 * Spring component that hands out a new ArtifactIdentifierProvider for a given project, all
 * sharing one repository, so each provider's cache covers only that project and the caller holding
 * it.
 */
package fr.brarivan.perseus.server.services.versioning.migration;

import fr.brarivan.perseus.server.repositories.IExtResourceRepository;

import org.springframework.stereotype.Component;

@Component
public class ArtifactIdentifierProviderFactory {

	private final IExtResourceRepository extResRepository;

	public ArtifactIdentifierProviderFactory(IExtResourceRepository extResRepository) {
		this.extResRepository = extResRepository;
	}

	public ArtifactIdentifierProvider newArtifactIdentifierProvider(String projectId) {
		return new ArtifactIdentifierProvider(projectId, extResRepository);
	}
}
