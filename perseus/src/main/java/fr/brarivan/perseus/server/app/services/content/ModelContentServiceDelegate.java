/*
 * Supplies the tree children of an IModel: its root nodes from the model service, keeping only
 * those that the current metaclass filter accepts. canHandle selects IModel instances, and
 * getContents relies on that check having passed, since it casts its argument without testing it
 * again.
 */
package fr.brarivan.perseus.server.app.services.content;

import fr.brarivan.perseus.server.IModel;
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
public class ModelContentServiceDelegate implements IContentServiceDelegate {

	private final IModelService modelService;

	private final Supplier<IMetaclassFilter> metaclassFilterSupplier;

	public ModelContentServiceDelegate(IModelService modelService, Supplier<IMetaclassFilter> metaclassFilterSupplier) {
		this.modelService = Objects.requireNonNull(modelService);
		this.metaclassFilterSupplier = Objects.requireNonNull(metaclassFilterSupplier);
	}

	@Override
	public boolean canHandle(Object object) {
		return object instanceof IModel;
	}

	@Override
	public List<Object> getContents(Object object) {
		List<Object> result = new ArrayList<>();

		// The filter is fetched from the supplier on every call, so each expansion uses whatever
		// filter the supplier returns at that moment.
		IMetaclassFilter metaclassFilter = this.metaclassFilterSupplier.get();

		Predicate<ITreeNode> monFilter = MetaclassPredicates.treeNodePredicate(metaclassFilter);

		long modelId = ((IModel) object).getUid();
		// Roots that the filter rejects are dropped entirely, and their descendants are not listed
		// in their place.
		result.addAll(this.modelService.getRoots(modelId).filter(monFilter).toList());
		return result;
	}
}
