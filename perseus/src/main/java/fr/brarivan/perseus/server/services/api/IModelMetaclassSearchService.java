/*
 * Declares queries that return the set of distinct metaclasses used in one model or across a
 * project.
 */
package fr.brarivan.perseus.server.services.api;

import fr.brarivan.perseus.server.meta.entities.IMetaclass;

import java.util.Set;

public interface IModelMetaclassSearchService {

	public Set<IMetaclass> getAllMetaclassesUsedInModel(long modelId);

	public Set<IMetaclass> getAllMetaclassesUsedInProject(String projectId);

}
