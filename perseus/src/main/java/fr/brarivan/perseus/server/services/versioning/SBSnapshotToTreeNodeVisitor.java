/*
 * Builds the tree-node view of the semantic browser data attached to a model object snapshot. The
 * static convert method picks the snapshot that holds the browser data and runs a fresh visitor
 * over it. visit(SemanticBrowser) first loads every referenced object snapshot, then walks the
 * current, incoming and outgoing sections in turn. The per-element visit methods share mutable
 * state: an id counter, a stack of open parent nodes, and the list that receives the top-level
 * nodes of the section being built. An ObjectRef whose target was not found is dropped together
 * with its whole subtree.
 */
package fr.brarivan.perseus.server.services.versioning;

import fr.brarivan.perseus.server.services.api.dto.links.Category;
import fr.brarivan.perseus.server.services.api.dto.links.ISemanticBrowserVisitor;
import fr.brarivan.perseus.server.services.api.dto.links.ObjectRef;
import fr.brarivan.perseus.server.services.api.dto.links.Primitive;
import fr.brarivan.perseus.server.services.api.dto.links.SemanticBrowser;
import fr.brarivan.perseus.server.services.api.dto.links.AbstractSemanticBrowserNode;
import fr.brarivan.perseus.server.services.api.dto.versioning.DerivedModelObjectData;
import fr.brarivan.perseus.server.services.api.dto.versioning.ModelObjectSnapshot;
import fr.brarivan.perseus.server.services.api.dto.versioning.ModelObjectSnapshotNode;
import fr.brarivan.perseus.server.services.api.model.versioning.IModelObjectSnapshotSearchService;
import fr.brarivan.perseus.server.services.api.modelobject.IModelObjectID;
import fr.brarivan.perseus.server.services.api.semanticbrowser.SemanticBrowserContainer;
import fr.brarivan.perseus.server.services.api.semanticbrowser.SemanticBrowserTreeNode;
import fr.brarivan.perseus.server.versioning.ICommit;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Converts SemanticBrowser data - loaded in a snapshot - to SemanticBrowserContainer and
 * SemanticBrowserTreeNode DTOs
 */
public final class SBSnapshotToTreeNodeVisitor implements ISemanticBrowserVisitor {
	/** Current object's snapshot */
	private final ModelObjectSnapshotNode imos;
	private final ICommit commit;
	private final URI sbUri;
	private final IModelObjectSnapshotSearchService modelObjectSnapshotSearchService;

	private SemanticBrowserContainer result;

	/**
	 * Receives the top-level nodes of the section being walked; visit(SemanticBrowser) swaps in a
	 * fresh list before each section.
	 */
	private List<SemanticBrowserTreeNode> nodes;
	/** Incremented counter for every in-tree node */
	private int currentId;
	/** Current node in the current tree being built */
	private Deque<SemanticBrowserTreeNode> nodeStack;
	/** Model object descriptors used in the semantic browser (object refs) */
	private Map<IModelObjectID, ModelObjectSnapshot> referencedSnapshots;

	private SBSnapshotToTreeNodeVisitor(ModelObjectSnapshotNode imos, ICommit commit,
			IModelObjectSnapshotSearchService modelObjectSnapshotSearchService) {
		super();

		this.imos = Objects.requireNonNull(imos);
		this.commit = Objects.requireNonNull(commit);
		this.modelObjectSnapshotSearchService = Objects.requireNonNull(modelObjectSnapshotSearchService);

		try {
			// A model or object id that does not form a valid URI makes parsing fail, and the
			// checked exception is rethrown unchecked so construction stops there.
			this.sbUri = new URI(String.format("perseus://semanticbrowser/%d#%s", imos.model().id().getModelId(), //$NON-NLS-1$
					imos.objectId()));
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Converts the given snapshot's attached semantic browser data into a SemanticBrowserContainer
	 * 
	 * @param imos
	 *            the snapshot
	 * @param commit
	 *            the commit in which referenced objects are looked up
	 * @param modelObjectSnapshotSearchService
	 *            the service used to find snapshots
	 * @return the created semantic browser
	 */
	public static SemanticBrowserContainer convert(ModelObjectSnapshotNode imos, ICommit commit,
			IModelObjectSnapshotSearchService modelObjectSnapshotSearchService) {
		ModelObjectSnapshotNode snapshot;
		// For representation descriptors, the semantic browser is read from the referenced representation
		if(imos.snapshot().getIntrinsic().getMetaclass().isRepresentationDescriptor()) {
			// Reads the representation uid from the descriptor's "representation" feature;
			// String.valueOf turns a missing setting into the text "null" instead of throwing.
			var representationUid = String.valueOf(imos.snapshot().getIntrinsic().getStructuralFeatureSettings().get("representation"));
			// If no snapshot exists for that uid in the commit, the descriptor's own snapshot is
			// used instead.
			snapshot = modelObjectSnapshotSearchService
					.findModelObjectInCommit(imos.model().id().forObject(representationUid), commit)
					.map(mos -> new ModelObjectSnapshotNode(imos.model(), representationUid, mos))
					.orElse(imos);
		} else {
			snapshot = imos;
		}
		// Without derived data or a semantic browser extension, an empty container is returned.
		// In both cases the URI is built from the original object even when a representation was resolved.
		return Optional.ofNullable(snapshot.snapshot().getDerived())
				.flatMap(DerivedModelObjectData::getSemanticBrowserExtension)
				.map(sb -> {
					// A new visitor for each call keeps the counter, stack and reference map from
					// carrying over between conversions; result is only set by
					// visit(SemanticBrowser).
					var v = new SBSnapshotToTreeNodeVisitor(imos, commit, modelObjectSnapshotSearchService);
					sb.accept(v);
					return v.result;
				})
				.orElse(new SemanticBrowserContainer(
						String.format("perseus://semanticbrowser/%d#%s", imos.model().id().getModelId(), imos.objectId()),
						List.of(), List.of(), List.of()));
	}

	/**
	 * Non-reference nodes always pass; an ObjectRef passes only when its uid, qualified by this
	 * model's id, was found by the references loader. Callers apply this check before accept, so
	 * visit(ObjectRef) looks its target up without testing for presence.
	 */
	private boolean isValidNode(AbstractSemanticBrowserNode node) {
		return !(node instanceof ObjectRef)
				|| referencedSnapshots.containsKey(imos.model().id().forObject(((ObjectRef) node).getUid()));
	}

	@Override
	public void visit(SemanticBrowser sb) {
		// References must be loaded before any node is visited, because both isValidNode and
		// visit(ObjectRef) read referencedSnapshots.
		var referencesLoader = new SBSnapshotReferencesLoader(imos, commit, modelObjectSnapshotSearchService);
		referencesLoader.visit(sb);
		this.referencedSnapshots = referencesLoader.getReferencedSnapshots();

		// The counter is reset once here and not per section, so ids stay unique across all three
		// lists: if current holds two childless nodes they get 0 and 1, and the first incoming
		// node gets 2.
		this.currentId = 0;
		this.nodeStack = new ArrayDeque<>();
		this.nodes = new ArrayList<>();
		// A null section gives an empty list rather than null in the container.
		if (sb.getCurrent() != null)
			for (var node : sb.getCurrent())
				if (isValidNode(node))
					node.accept(this);
		// The filled list is set aside before nodes is replaced, because the element visits always
		// append to whatever list nodes holds at that moment.
		var current = this.nodes;

		this.nodes = new ArrayList<>();
		if (sb.getIncoming() != null)
			for (var node : sb.getIncoming())
				if (isValidNode(node))
					node.accept(this);
		var incoming = this.nodes;

		this.nodes = new ArrayList<>();
		if (sb.getOutgoing() != null)
			for (var node : sb.getOutgoing())
				if (isValidNode(node))
					node.accept(this);
		var outgoing = this.nodes;

		this.result = new SemanticBrowserContainer(sbUri.toString(), current, incoming, outgoing);
	}

	@Override
	public void visit(Category sbn) {
		var sbtn = SemanticBrowserTreeNode.builder()
				.setId(Integer.toString(currentId++))
				.setLabel(sbn.getName())
				.setKind("C")
				.setIconURL("/static/icons/capella_Category.gif")
				.setTargetUID(null)
				.build();

		// An empty stack means this node sits at the top level of the section being walked.
		var parent = nodeStack.peekLast();
		if (parent != null) {
			parent.getChildren().add(sbtn);
		} else {
			nodes.add(sbtn);
		}

		if (sbn.getChildren() != null) {
			// Pushing before the children are visited makes their own visits attach under this
			// node; popping afterwards restores the previous parent and keeps the stack balanced.
			nodeStack.addLast(sbtn);
			for (AbstractSemanticBrowserNode node : sbn.getChildren())
				if (isValidNode(node))
					node.accept(this);
			nodeStack.removeLast();
		}
	}

	@Override
	public void visit(ObjectRef sbn) {
		var targetUID = sbn.getUid();

		var parent = nodeStack.peekLast();

		// The key is built the same way as in isValidNode, which already confirmed it is in the
		// map.
		var targetSnapshot = referencedSnapshots.get(imos.model().id().forObject(targetUID));

		// The label prefers the derived title and falls back to the intrinsic name when derived
		// data or its title is absent. The icon is the diagram icon for representation
		// descriptors. Otherwise it uses the derived icon hash, then the intrinsic one, and
		// finally a placeholder. For example, no derived data and an intrinsic hash h gives
		// "/icons/h".
		var sbtn = SemanticBrowserTreeNode.builder()
				.setId(Integer.toString(currentId++))
				.setLabel(Optional.ofNullable(targetSnapshot.getDerived())
						.map(DerivedModelObjectData::getTitle)
						.orElseGet(() -> targetSnapshot.getIntrinsic().getName()))
				.setKind("O")
				.setTypeName(targetSnapshot.getIntrinsic().getMetaclass().name())
				.setIconURL(List.of("RepresentationDescriptor", "DRepresentationDescriptor")
						.contains(targetSnapshot.getIntrinsic().getMetaclass().name()) 
								? "/static/icons/Diagram.gif"
								: Optional.ofNullable(targetSnapshot.getDerived())
									.map(DerivedModelObjectData::getIconHash)
									.or(() -> Optional.ofNullable(targetSnapshot.getIntrinsic().getIconHash()))
									.map(hash -> "/icons/" + hash)
									.orElse("/static/images/UnknownType.png"))
				.setTargetUID(targetUID)
				.build();

		if (parent != null) {
			parent.getChildren().add(sbtn);
		} else {
			nodes.add(sbtn);
		}

		if (sbn.getChildren() != null) {
			nodeStack.addLast(sbtn);
			for (AbstractSemanticBrowserNode node : sbn.getChildren())
				if (isValidNode(node))
					node.accept(this);
			nodeStack.removeLast();
		}
	}

	@Override
	public void visit(Primitive sbn) {
		String iconURL = "/static/icons/capella_Primitive.gif";

		var parent = nodeStack.peekLast();

		// Unlike object refs, primitive nodes carry no target uid or type name.
		var sbtn = SemanticBrowserTreeNode.builder()
				.setId(Integer.toString(currentId++))
				.setLabel(sbn.getName())
				.setKind("P")
				.setIconURL(iconURL)
				.build();

		if (parent != null) {
			parent.getChildren().add(sbtn);
		} else {
			nodes.add(sbtn);
		}

		// Children are attached beneath the primitive with the same push, visit and pop sequence
		// as for categories.
		if (sbn.getChildren() != null) {
			nodeStack.addLast(sbtn);
			for (AbstractSemanticBrowserNode node : sbn.getChildren())
				if (isValidNode(node))
					node.accept(this);
			nodeStack.removeLast();
		}
	}
}
