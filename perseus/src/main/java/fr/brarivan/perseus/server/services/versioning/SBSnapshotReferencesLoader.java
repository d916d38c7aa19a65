/*
 * Walks a semantic browser tree and gathers the IDs of every object named by an ObjectRef node.
 * The walk covers the current, incoming and outgoing lists and recurses through the children of
 * each node kind. Once the whole tree has been walked, it loads the snapshots of those objects at
 * the given commit with one search call. The caller must run visit(SemanticBrowser) before
 * getReferencedSnapshots returns anything useful.
 */
package fr.brarivan.perseus.server.services.versioning;

import fr.brarivan.perseus.server.services.api.dto.links.AbstractSemanticBrowserNode;
import fr.brarivan.perseus.server.services.api.dto.links.Category;
import fr.brarivan.perseus.server.services.api.dto.links.ISemanticBrowserVisitor;
import fr.brarivan.perseus.server.services.api.dto.links.ObjectRef;
import fr.brarivan.perseus.server.services.api.dto.links.Primitive;
import fr.brarivan.perseus.server.services.api.dto.links.SemanticBrowser;
import fr.brarivan.perseus.server.services.api.dto.versioning.ModelObjectSnapshot;
import fr.brarivan.perseus.server.services.api.dto.versioning.ModelObjectSnapshotNode;
import fr.brarivan.perseus.server.services.api.model.versioning.IModelObjectSnapshotSearchService;
import fr.brarivan.perseus.server.services.api.modelobject.IModelObjectID;
import fr.brarivan.perseus.server.versioning.ICommit;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class SBSnapshotReferencesLoader implements ISemanticBrowserVisitor{
	
	private final ModelObjectSnapshotNode imos;
	private final ICommit commit;
	private final IModelObjectSnapshotSearchService modelObjectSnapshotSearchService;
	
	/**
	 * Keeps insertion order and drops duplicates, so an object referenced several times is
	 * requested only once.
	 */
	private Set<IModelObjectID> objectIdsToLoad = new LinkedHashSet<>(256);
	/**
	 * Stays an empty immutable map until a visit of a SemanticBrowser finishes; after that it
	 * holds whatever the search service returned.
	 */
	private Map<IModelObjectID, ModelObjectSnapshot> referencedSnapshots = Map.of();

	public SBSnapshotReferencesLoader(ModelObjectSnapshotNode imos, ICommit commit,
			IModelObjectSnapshotSearchService modelObjectSnapshotSearchService) {
		super();
		this.imos = Objects.requireNonNull(imos);
		this.commit = Objects.requireNonNull(commit);
		this.modelObjectSnapshotSearchService = Objects.requireNonNull(modelObjectSnapshotSearchService);
	}
	
	public Map<IModelObjectID, ModelObjectSnapshot> getReferencedSnapshots(){
		return referencedSnapshots;
	}

	@Override
	public void visit(SemanticBrowser sb) {
		// Clears the previous result so it cannot be read while the new walk is under way.
		this.referencedSnapshots = Map.of();
		if (sb.getCurrent() != null) {
			for (AbstractSemanticBrowserNode node: sb.getCurrent()) {
				node.accept(this);
			}
		}
		
		if (sb.getIncoming() != null) {
			for (AbstractSemanticBrowserNode node: sb.getIncoming()) {
				node.accept(this);
			}
		}
		
		if (sb.getOutgoing() != null) {
			for (AbstractSemanticBrowserNode node: sb.getOutgoing()) {
				node.accept(this);
			}
		}
		// A single batch lookup for all gathered IDs, made only after all three lists have been
		// walked.
		referencedSnapshots = modelObjectSnapshotSearchService.findModelObjectsInCommit(objectIdsToLoad, commit);
	}

	@Override
	public void visit(Category sbn) {
		if (sbn.getChildren() != null) {
			for (AbstractSemanticBrowserNode node: sbn.getChildren()) {
				node.accept(this);
			}
		}
	}

	@Override
	public void visit(ObjectRef sbn) {
		// Builds the ID from the node's uid through the snapshot node's model id, so every
		// collected ID belongs to that model.
		this.objectIdsToLoad.add(imos.model().id().forObject(sbn.getUid()));
		if (sbn.getChildren() != null) {
			for (AbstractSemanticBrowserNode node: sbn.getChildren()) {
				node.accept(this);
			}
		}
	}

	@Override
	public void visit(Primitive sbn) {
		// Primitive nodes add no ID themselves, but their children may still contain object
		// references.
		if (sbn.getChildren() != null) {
			for (AbstractSemanticBrowserNode node: sbn.getChildren()) {
				node.accept(this);
			}
		}
	}
	
}
