/*
 * Finds the metaclasses used in a model or a project in two steps: the model object repository
 * lists the metaclass ids in use, then the classifier repository loads those metaclasses as a set.
 * The repositories are set once in the constructor and must not be null.
 */
package fr.brarivan.perseus.server.services;

import fr.brarivan.perseus.server.meta.entities.IMetaclass;
import fr.brarivan.perseus.server.meta.repositories.IMClassifierRepository;
import fr.brarivan.perseus.server.repositories.IModelObjectRepository;
import fr.brarivan.perseus.server.services.api.IModelMetaclassSearchService;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class MetaclassSearchService implements IModelMetaclassSearchService {

	private final IMClassifierRepository mClassifierRepository;

	private final IModelObjectRepository modelObjectRepo;

	public MetaclassSearchService(IMClassifierRepository metaclassRepository, IModelObjectRepository modelObjectRepo) {
		this.mClassifierRepository = Objects.requireNonNull(metaclassRepository);
		this.modelObjectRepo = Objects.requireNonNull(modelObjectRepo);
	}

	@Override
	public Set<IMetaclass> getAllMetaclassesUsedInModel(long modelUid) {
		// Only the ids come from model objects, and the metaclasses themselves are read from the
		// classifier repository.
		List<Long> metaclassIds = this.modelObjectRepo.getAllMetaclassIdsUsedInModel(modelUid);
		return this.mClassifierRepository.findAllMetaclassesById(metaclassIds);
	}

	@Override
	public Set<IMetaclass> getAllMetaclassesUsedInProject(String projectId) {
		// Same two-step lookup as for a model, keyed by the project id string instead of a model
		// uid.
		List<Long> metaclassIds = this.modelObjectRepo.getAllMetaclassIdsUsedInProject(projectId);
		return this.mClassifierRepository.findAllMetaclassesById(metaclassIds);
	}

}
