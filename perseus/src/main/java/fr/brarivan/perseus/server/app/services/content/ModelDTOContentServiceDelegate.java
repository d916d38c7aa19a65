/*
 * Lists the roots of the model behind a ModelDTO. getContents takes the DTO's id, asks the model
 * service for that model's roots, and keeps those that pass the current metaclass filter.
 * canHandle must have accepted the object first, because getContents casts it without checking.
 */
package fr.brarivan.perseus.server.app.services.content;

import fr.brarivan.perseus.server.dto.model.ModelDTO;
import fr.brarivan.perseus.server.services.api.IModelService;
import fr.brarivan.perseus.server.services.api.ITreeNode;
import fr.brarivan.perseus.server.usersettings.services.api.IMetaclassFilter;
import fr.brarivan.perseus.server.util.MetaclassPredicates;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.eclipse.sirius.components.core.api.IContentServiceDelegate;
import org.springframework.stereotype.Component;

@Component
public class ModelDTOContentServiceDelegate implements IContentServiceDelegate {

	private final IModelService modelService;

	private final Supplier<IMetaclassFilter> metaclassFilterSupplier;

	public ModelDTOContentServiceDelegate(IModelService modelService, Supplier<IMetaclassFilter> metaclassFilterSupplier) {
		this.modelService = Objects.requireNonNull(modelService);
		this.metaclassFilterSupplier = Objects.requireNonNull(metaclassFilterSupplier);
	}

	@Override
	public boolean canHandle(Object object) {
		return object instanceof ModelDTO;
	}

	@Override
	public List<Object> getContents(Object object) {
		List<Object> result = new ArrayList<>();

		IMetaclassFilter metaclassFilter = this.metaclassFilterSupplier.get();

		// The supplier's filter is turned into a tree-node predicate once per call and reused for
		// every root.
		Predicate<ITreeNode> monFilter = MetaclassPredicates.treeNodePredicate(metaclassFilter);

		long modelId = ((ModelDTO) object).getId();
		// A root rejected by the filter is dropped along with everything under it, since no deeper
		// level is listed here.
		result.addAll(this.modelService.getRoots(modelId).filter(monFilter).toList());
		return result;
	}

}
