/*
 * Builds predicates that keep only metaclass ids found in a filter's white list, which is read
 * from the filter again on each test.
 */
package fr.brarivan.perseus.server.util;

import fr.brarivan.perseus.server.services.api.ITreeNode;
import fr.brarivan.perseus.server.services.api.dto.model.ModelObjectNode;
import fr.brarivan.perseus.server.usersettings.services.api.IMetaclassFilter;

import java.util.function.Predicate;

public final class MetaclassPredicates {

	public static Predicate<Long> idPredicate(IMetaclassFilter mcFilter) {
		return (id) -> mcFilter.getMetaclassIdWhiteList().contains(id);
	}

	public static Predicate<ITreeNode> treeNodePredicate(IMetaclassFilter mcFilter) {
		return (tn) -> {
			if (tn instanceof ModelObjectNode) {
				ModelObjectNode mn = (ModelObjectNode)tn;
				return mcFilter.getMetaclassIdWhiteList().contains(mn.getMetaclassId());
			} else {
				// Nodes that aren't model object nodes are never filtered out.
				return true;
			}
		};
	}
	
}
