/*
 * Looks up a model by its numeric id in the model repository and returns the project id stored on
 * it.
 */
package fr.brarivan.perseus.server.services;

import fr.brarivan.perseus.server.IModel;
import fr.brarivan.perseus.server.common.services.api.IProjectInfoRetrieverService;
import fr.brarivan.perseus.server.repositories.IModelRepository;

import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Service;

/**
 * Finds the project of a model from the stored model.
 */
@Service
public class ProjectInfoRetrieverService implements IProjectInfoRetrieverService {

	private final IModelRepository modelRepository;

	public ProjectInfoRetrieverService(IModelRepository modelRepository) {
		this.modelRepository = Objects.requireNonNull(modelRepository);
	}

	@Override
	public Optional<String> getProjectIdFromModelId(int modelId) {
		// The int id is widened to long for the repository. An unknown model gives an empty
		// Optional, and so does a model whose project id is null.
		return this.modelRepository.findById((long) modelId).map(IModel::getProjectId);
	}

}
