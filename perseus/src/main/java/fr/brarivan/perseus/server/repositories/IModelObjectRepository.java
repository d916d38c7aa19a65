/*
 * Spring Data repository for IModelObject entities keyed by ModelObjectID, combining
 * ListCrudRepository with ListPagingAndSortingRepository so that findAll can also take a Pageable
 * or a Sort. Beyond CRUD, it declares model-object searches scoped to a project id and a list of
 * model ids, summary loaders for roots and children, and queries that collect metaclass ids. The
 * searches come in families that vary by filter (types, name, name attribute) and by case
 * sensitivity, and each family has a paged form and a grouped form.
 */
package fr.brarivan.perseus.server.repositories;

import fr.brarivan.perseus.server.IModelObject;
import fr.brarivan.perseus.server.ModelObjectID;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.ListPagingAndSortingRepository;

public interface IModelObjectRepository
		extends ListPagingAndSortingRepository<IModelObject, ModelObjectID>, ListCrudRepository<IModelObject, ModelObjectID> {

	/**
	 * Paged searches return Page<Object[]>, so the caller passes a Pageable and gets one slice
	 * along with totals; each row is an untyped array whose column order comes from the query
	 * behind the method, not from this interface.
	 */
	Page<Object[]> searchByTypes(Pageable pageable, String projectId, List<Long> modelIds, List<String> types);

	Page<Object[]> searchByName(Pageable pageable, String projectId, List<Long> modelIds, String namePattern);

	Page<Object[]> searchByNameAttr(Pageable pageable, String projectId, List<Long> modelIds, String namePattern);

	Page<Object[]> searchByNameCaseSensitive(Pageable pageable, String projectId, List<Long> modelIds, String namePattern);

	Page<Object[]> searchByNameAttrCaseSensitive(Pageable pageable, String projectId, List<Long> modelIds, String namePattern);

	Page<Object[]> searchByNameAndTypes(Pageable pageable, String projectId, List<Long> modelIds, String namePattern, List<String> names);

	Page<Object[]> searchByNameAttrAndTypes(Pageable pageable, String projectId, List<Long> modelIds, String namePattern, List<String> types);

	Page<Object[]> searchByNameAndTypesCaseSensitive(Pageable pageable, String projectId, List<Long> modelIds, String namePattern, List<String> types);

	Page<Object[]> searchByNameAttrAndTypesCaseSensitive(Pageable pageable, String projectId, List<Long> modelIds, String namePattern, List<String> types);

	/**
	 * Grouped searches take no Pageable and return the whole result as a List of Object[] rows.
	 */
	List<Object[]> searchGroupByTypes(String projectId, List<Long> modelIds, List<String> types);

	List<Object[]> searchGroupByName(String projectId, List<Long> modelIds, String namePattern);

	List<Object[]> searchGroupByNameAttr(String projectId, List<Long> modelIds, String namePattern);

	List<Object[]> searchGroupByNameCaseSensitive(String projectId, List<Long> modelIds, String namePattern);

	List<Object[]> searchGroupByNameAttrCaseSensitive(String projectId, List<Long> modelIds, String namePattern);

	List<Object[]> searchGroupByNameAndTypes(String projectId, List<Long> modelIds, String namePattern, List<String> names);

	List<Object[]> searchGroupByNameAttrAndTypes(String projectId, List<Long> modelIds, String namePattern, List<String> types);

	List<Object[]> searchGroupByNameAndTypesCaseSensitive(String projectId, List<Long> modelIds, String namePattern, List<String> types);

	List<Object[]> searchGroupByNameAttrAndTypesCaseSensitive(String projectId, List<Long> modelIds, String namePattern, List<String> types);

	List<IModelObject> findRoots(long modelId);

	List<IModelObject> findRootSummariesByModelId(long modelId);

	List<IModelObject> findRootSummariesByModelIds(List<Long> modelIds);

	int deleteAllByModelId(long modelId);

	/**
	 * This method is overloaded: one form takes a single ModelObjectID, and the other takes a
	 * model id with a list of child uids, so many children load in one call.
	 */
	List<IModelObject> loadChildrenSummaries(ModelObjectID mOID);

	List<IModelObject> loadChildrenSummaries(long modelId, List<String> childUids);

	List<IModelObject> loadViewChildrenSummaries(ModelObjectID mOID);

	Optional<IModelObject> loadModelObjectSummaryByUid(ModelObjectID mOID);

	List<IModelObject> loadModelObjectSummariesByUids(long modelId, List<String> uids, boolean drillDown);

	List<Long> loadChildrenMetaclassIds(ModelObjectID mOID);

	/**
	 * The batch form returns a map keyed by String, with each value a list of metaclass ids,
	 * instead of one flat list.
	 */
	Map<String, List<Long>> loadChildrenMetaclassIds(long modelId, List<String> childUids);

	Optional<IModelObject> findByIdAndProjectId(ModelObjectID id, String projectId);
	
	List<IModelObject> getRepresentationsOwnedBy(ModelObjectID id);

	List<IModelObject> getRepresentationsOwnedBy(long modelId);

	List<IModelObject> getChildren(ModelObjectID id);

	Optional<Long > getMaxNumberOfObject();

    List<Long> getAllMetaclassIdsUsedInModel(long modeId);

	List<Long> getAllMetaclassIdsUsedInProject(String projectId);
}
