/*
 * Lists the children of a ModelObjectNode. It asks the model service for the children of that node
 * within its model and filters them through the current metaclass filter. Representation type
 * nodes get a second test so that the tree does not show groups with nothing visible inside.
 */
package fr.brarivan.perseus.server.app.services.content;

import fr.brarivan.perseus.server.services.api.IModelService;
import fr.brarivan.perseus.server.services.api.ITreeNode;
import fr.brarivan.perseus.server.services.api.dto.model.ModelObjectNode;
import fr.brarivan.perseus.server.services.api.dto.model.RepresentationTypeNode;
import fr.brarivan.perseus.server.usersettings.services.api.IMetaclassFilter;
import fr.brarivan.perseus.server.util.MetaclassPredicates;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.sirius.components.core.api.IContentServiceDelegate;
import org.springframework.stereotype.Component;

@Component
public class ModelObjectNodeContentServiceDelegate implements IContentServiceDelegate {

	private final IModelService modelService;

	private final Supplier<IMetaclassFilter> metaclassFilterSupplier;

	public ModelObjectNodeContentServiceDelegate(IModelService modelService, Supplier<IMetaclassFilter> metaclassFilterSupplier) {
		this.modelService = Objects.requireNonNull(modelService);
		this.metaclassFilterSupplier = Objects.requireNonNull(metaclassFilterSupplier);
	}

	@Override
	public boolean canHandle(Object object) {
		return object instanceof ModelObjectNode;
	}

	@Override
	public List<Object> getContents(Object object) {
		ModelObjectNode mon = (ModelObjectNode) object;
		List<Object> result = new ArrayList<>();

		IMetaclassFilter metaclassFilter = this.metaclassFilterSupplier.get();

		// The same predicate is applied to the representation type node itself and to each of its
		// representations. Representations that are not ITreeNode never count towards keeping a
		// group. For example, a type node that passes but whose two representations both fail is
		// dropped.
		Predicate<ITreeNode> monFilter = MetaclassPredicates.treeNodePredicate(metaclassFilter);

		// Representation type nodes are kept only if at least one of their representations passes the filter
		result = this.modelService.getChildren(mon.getModelId(), mon.getId()).filter(tn -> monFilter.test(tn) && (!(tn instanceof RepresentationTypeNode)
				|| ((RepresentationTypeNode) tn).getRepresentations().stream().anyMatch(rep -> rep instanceof ITreeNode treeNode && monFilter.test(treeNode)))).collect(Collectors.toList());

		return result;
	}
}
