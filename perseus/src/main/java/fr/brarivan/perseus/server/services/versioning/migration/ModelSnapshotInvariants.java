/*
 * Checks a ModelDelta's modified object snapshots against structural rules, logging each violation
 * and returning how many were found. checkInvariants first clears four index maps. It then walks
 * every snapshot, applying local rules to its intrinsic and derived state while filling the maps
 * with parent/child links and descriptor/target links. Finally two consistency passes compare
 * those maps in both directions. The maps are instance fields reused on each call, so the
 * collection pass must finish before the consistency passes read them.
 */
package fr.brarivan.perseus.server.services.versioning.migration;

import fr.brarivan.perseus.server.ModelObjectID;
import fr.brarivan.perseus.server.services.api.dto.versioning.DerivedModelObjectData;
import fr.brarivan.perseus.server.services.api.dto.versioning.IntrinsicModelObjectData;
import fr.brarivan.perseus.server.services.api.dto.versioning.ModelObjectSnapshot;
import fr.brarivan.perseus.server.services.api.model.versioning.ModelDelta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModelSnapshotInvariants {

    private static final Logger LOG = LoggerFactory.getLogger(ModelSnapshotInvariants.class);

    private final long modelId;

    private final ModelDelta delta;

    /**
     * Child uid to parent uid, taken from each derived state whose parent id is present.
     */
    private Map<String, String> parentIdByChildId;

    /**
     * Parent uid to the object ids of its typed children refs; parents with an empty children list
     * get no entry.
     */
    private Map<String, List<String>> childrenByParent;

    /**
     * Descriptor uid to the value of its "target" structural feature, recorded only for
     * representation-descriptor metaclasses with a non-null target.
     */
    private Map<String, String> targetsByDescriptor;

    /**
     * Target uid to its owned descriptor ids, recorded whenever the derived extension settings
     * contain the "perseus:ownedDescriptors" key.
     */
    private Map<String, SortedSet<String>> descriptorsByTarget;

    public ModelSnapshotInvariants(long modelId, ModelDelta delta) {
        this.modelId = modelId;
        this.delta = delta;
        // The capacities are only sizing hints taken from the snapshot count; the maps grow as
        // needed.
        this.parentIdByChildId = new HashMap<String, String>(delta.getModifiedObjectSnapshots().size());
        this.childrenByParent = new HashMap<String, List<String>>(delta.getModifiedObjectSnapshots().size() / 2);
        this.targetsByDescriptor = new HashMap<String, String>();
        this.descriptorsByTarget = new HashMap<String, SortedSet<String>>();
    }

    /**
     * Returns the total issue count, so 0 means every check passed. Example: derived model data
     * absent, and one snapshot with a metaclass, a non-null name and no derived state. That scores
     * 1 for the missing model derived state, 1 for the name, and 1 for missing derived state,
     * because with no roots every object counts as non-root. The result is 3.
     */
    public int checkInvariants() {
        // The maps are fields, so without clearing a second call would cross-check against entries
        // left from the previous run.
        clearAllLists();
        int nbIssues = 0;

        // A missing derived model state and an empty roots list each add one issue, but checking
        // continues with the snapshots.
        if (delta.getDerivedModelData().isPresent()) {
            if (delta.getDerivedModelData().get().roots().isEmpty()) {
                nbIssues = nbIssues + 1;
                LOG.error("Model Derived State has no root object.");
            }
        } else {
            nbIssues = nbIssues + 1;
            LOG.error("Missing Model Derived State.");
        }

        for (Map.Entry<ModelObjectID, ModelObjectSnapshot> e : delta.getModifiedObjectSnapshots().entrySet()) {
            ModelObjectID moID = e.getKey();
            ModelObjectSnapshot mos = e.getValue();

            // Intrinsic State
            if (mos.getIntrinsic() == null) {
                nbIssues = nbIssues + 1;
                LOG.error(String.format("Missing intrinsic State of object %s.", moID));
            } else {
                IntrinsicModelObjectData intrinsic = mos.getIntrinsic();
                nbIssues = nbIssues + checkLocalIntrinsicInvariants(moID, intrinsic);

                // Only non-empty child lists are indexed. A child that names this object as its
                // parent while the list is empty is later reported as "has no children".
                if (!intrinsic.getTypedChildrenRefs().isEmpty()) {
                    this.childrenByParent.put(moID.getUid(),
                            intrinsic.getTypedChildrenRefs().stream().map(typedMORef -> typedMORef.objectId()).toList());
                }

                // The metaclass null test only avoids a dereference here, since a missing
                // metaclass is already counted by checkLocalIntrinsicInvariants. The cast fails
                // with ClassCastException if "target" holds a non-String value, and a null target
                // leaves the descriptor out of the cross-checks.
                if (intrinsic.getMetaclass() != null && intrinsic.getMetaclass().isRepresentationDescriptor()) {
                    String targetId = (String) (intrinsic.getStructuralFeatureSettings().get("target"));
                    if (targetId != null) {
                        this.targetsByDescriptor.put(moID.getUid(), targetId);
                    }
                }
            }

            // Derived State
            if (mos.getDerived() == null
                    && delta.getDerivedModelData().map(dmd -> dmd.roots().stream().noneMatch(rootRef -> rootRef.objectId().equals(moID.getUid()))).orElse(true)) {
                nbIssues = nbIssues + 1;
                LOG.error(String.format("Missing derived State of non-root object %s.", moID));
            } else if (mos.getDerived() != null) {
                DerivedModelObjectData derived = mos.getDerived();

                // An empty parent id is allowed only for roots; non-roots with no parent are
                // counted and left out of parentIdByChildId.
                if (derived.getParentId().isEmpty()) {
                    if (delta.getDerivedModelData().map(dmd -> dmd.roots().stream().noneMatch(rootRef -> rootRef.objectId().equals(moID.getUid()))).orElse(true)) {
                        nbIssues = nbIssues + 1;
                        LOG.error(String.format("Missing perseus:parent in derived State of non-root object %s.", moID));
                    }
                } else {
                    this.parentIdByChildId.put(moID.getUid(), derived.getParentId().get());
                }

                // Tested with get, so a key mapped to null is not counted, unlike the containsKey
                // test below.
                if (derived.getExtensionSettings().get("perseusParent") != null) {
                    nbIssues = nbIssues + 1;
                    LOG.error(String.format("Derived State of object %s has a perseusParent extension.", moID));
                }

                // The presence of the key, not its value, decides whether the owned descriptors
                // are indexed.
                if (derived.getExtensionSettings().containsKey("perseus:ownedDescriptors")) {
                    SortedSet<String> descriptors = derived.getOwnedRepresentationDescriptors();
                    this.descriptorsByTarget.put(moID.getUid(), descriptors);
                }
            } else {
                LOG.warn(String.format("Non-blocking: Root Object %s has no derived state.", moID));
            }
        }

        nbIssues = nbIssues + checkParentChildConsistency();
        nbIssues = nbIssues + checkOwnedDescriptorsConsistency();

        return nbIssues;
    }

    private void clearAllLists() {
        this.childrenByParent.clear();
        this.descriptorsByTarget.clear();
        this.parentIdByChildId.clear();
        this.targetsByDescriptor.clear();
        return;
    }

    /**
     * Cross-checks both directions of parent/child links, so one broken link can be counted twice.
     * Example: A lists children [B] while B's parent is C. The first loop counts B because C is
     * not A. The second loop counts B again because C has no children entry. The result is 2. A
     * listed child with no recorded parent yields null, which never equals the key, so it is
     * counted.
     */
    private int checkParentChildConsistency() {
        int nbIssues = 0;
        for (Map.Entry<String, List<String>> e : this.childrenByParent.entrySet()) {
            for (String childId : e.getValue()) {
                String parentId = this.parentIdByChildId.get(childId);
                if (!e.getKey().equals(parentId)) {
                    nbIssues = nbIssues + 1;
                    // Metaclass names serve only the log message. Objects missing from the delta,
                    // or lacking intrinsic state or metaclass, show as "<Unknown>".
                    String childMC = Optional.ofNullable(delta.getModifiedObjectSnapshots().get(new ModelObjectID(modelId, childId))).map(mos -> mos.getIntrinsic())
                            .map(intrin -> intrin.getMetaclass()).map(mc -> mc.name()).orElse("<Unknown>");
                    String parentMC = Optional.ofNullable(delta.getModifiedObjectSnapshots().get(new ModelObjectID(modelId, parentId))).map(mos -> mos.getIntrinsic())
                            .map(intrin -> intrin.getMetaclass()).map(mc -> mc.name()).orElse("<Unknown>");
                    String keyParentMC = Optional.ofNullable(delta.getModifiedObjectSnapshots().get(new ModelObjectID(modelId, e.getKey()))).map(mos -> mos.getIntrinsic())
                            .map(intrin -> intrin.getMetaclass()).map(mc -> mc.name()).orElse("<Unknown>");
                    LOG.error(String.format(
                            "Parent-Child mismatch: perseus:parent of %s %s is %s %s but is declared in perseus:children of %s %s.",
                            childMC, childId, parentMC, parentId, keyParentMC, e.getKey()));
                }
            }
        }
        // Reverse direction: every recorded parent link must appear in that parent's indexed
        // children list.
        for (Map.Entry<String, String> e : this.parentIdByChildId.entrySet()) {
            String childId = e.getKey();
            String parentId = e.getValue();
            if (this.childrenByParent.get(parentId) == null) {
                nbIssues = nbIssues + 1;
                String childMC = Optional.ofNullable(delta.getModifiedObjectSnapshots().get(new ModelObjectID(modelId, childId))).map(mos -> mos.getIntrinsic())
                        .map(intrin -> intrin.getMetaclass()).map(mc -> mc.name()).orElse("<Unknown>");
                String parentMC = Optional.ofNullable(delta.getModifiedObjectSnapshots().get(new ModelObjectID(modelId, parentId))).map(mos -> mos.getIntrinsic())
                        .map(intrin -> intrin.getMetaclass()).map(mc -> mc.name()).orElse("<Unknown>");
                LOG.error(String.format("Parent-Child mismatch: perseus:parent of object %s %s is %s %s but has no children.", childMC, childId, parentMC,
                        parentId));
            } else {
                // List.contains scans linearly, so this pass grows with the number of children per
                // parent.
                if (!this.childrenByParent.get(parentId).contains(childId)) {
                    nbIssues = nbIssues + 1;
                    String childMC = Optional.ofNullable(delta.getModifiedObjectSnapshots().get(new ModelObjectID(modelId, childId))).map(mos -> mos.getIntrinsic())
                            .map(intrin -> intrin.getMetaclass()).map(mc -> mc.name()).orElse("<Unknown>");
                    String parentMC = Optional.ofNullable(delta.getModifiedObjectSnapshots().get(new ModelObjectID(modelId, parentId))).map(mos -> mos.getIntrinsic())
                            .map(intrin -> intrin.getMetaclass()).map(mc -> mc.name()).orElse("<Unknown>");
                    LOG.error(String.format("Parent-Child mismatch: perseus:parent of %s %s is %s %s but is not in its children.", childMC, childId, parentMC,
                            parentId));
                }
            }
        }
        return nbIssues;
    }

    /**
     * Mirrors checkParentChildConsistency for descriptors. Each id listed in a target's owned
     * descriptors must name that target in its "target" feature. Each recorded descriptor target
     * must list the descriptor back.
     */
    private int checkOwnedDescriptorsConsistency() {
        int nbIssues = 0;
        for (Map.Entry<String, SortedSet<String>> e : this.descriptorsByTarget.entrySet()) {
            String keyTargetId = e.getKey();
            for (String descId : e.getValue()) {
                // A descriptor that is absent from targetsByDescriptor (not a representation
                // descriptor, null target, or not in the delta) yields null and is counted as a
                // mismatch.
                String targetId = this.targetsByDescriptor.get(descId);
                if (!keyTargetId.equals(targetId)) {
                    nbIssues = nbIssues + 1;
                    String descMC = Optional.ofNullable(delta.getModifiedObjectSnapshots().get(new ModelObjectID(modelId, descId))).map(mos -> mos.getIntrinsic())
                            .map(intrin -> intrin.getMetaclass()).map(mc -> mc.name()).orElse("<Unknown>");
                    String targetMC = Optional.ofNullable(delta.getModifiedObjectSnapshots().get(new ModelObjectID(modelId, targetId))).map(mos -> mos.getIntrinsic())
                            .map(intrin -> intrin.getMetaclass()).map(mc -> mc.name()).orElse("<Unknown>");
                    String keyTargetMC = Optional.ofNullable(delta.getModifiedObjectSnapshots().get(new ModelObjectID(modelId, keyTargetId))).map(mos -> mos.getIntrinsic())
                            .map(intrin -> intrin.getMetaclass()).map(mc -> mc.name()).orElse("<Unknown>");
                    LOG.error(String.format("RepresentationDescriptor mismatch: target of %s %s is %s %s but is declared in ownedDescriptors of %s %s.", descMC,
                            descId, targetMC, targetId, keyTargetMC, keyTargetId));
                }
            }
        }
        // Reverse direction: every descriptor's target must own it, either through an
        // ownedDescriptors entry or through membership in that entry's set.
        for (Map.Entry<String, String> e : this.targetsByDescriptor.entrySet()) {
            String descriptorId = e.getKey();
            String targetId = e.getValue();
            // A null here means the target either has no derived state in the delta or its
            // extension settings lack the owned-descriptors key.
            if (this.descriptorsByTarget.get(targetId) == null) {
                nbIssues = nbIssues + 1;
                String descMC = Optional.ofNullable(delta.getModifiedObjectSnapshots().get(new ModelObjectID(modelId, descriptorId))).map(mos -> mos.getIntrinsic())
                        .map(intrin -> intrin.getMetaclass()).map(mc -> mc.name()).orElse("<Unknown>");
                String targetMC = Optional.ofNullable(delta.getModifiedObjectSnapshots().get(new ModelObjectID(modelId, targetId))).map(mos -> mos.getIntrinsic())
                        .map(intrin -> intrin.getMetaclass()).map(mc -> mc.name()).orElse("<Unknown>");
                LOG.error(String.format("RepresentationDescriptor mismatch: target of object %s %s is %s %s but has no ownedDescriptors.", descMC, descriptorId,
                        targetMC, targetId));
            } else {
                if (!this.descriptorsByTarget.get(targetId).contains(descriptorId)) {
                    nbIssues = nbIssues + 1;
                    String descMC = Optional.ofNullable(delta.getModifiedObjectSnapshots().get(new ModelObjectID(modelId, descriptorId))).map(mos -> mos.getIntrinsic())
                            .map(intrin -> intrin.getMetaclass()).map(mc -> mc.name()).orElse("<Unknown>");
                    String targetMC = Optional.ofNullable(delta.getModifiedObjectSnapshots().get(new ModelObjectID(modelId, targetId))).map(mos -> mos.getIntrinsic())
                            .map(intrin -> intrin.getMetaclass()).map(mc -> mc.name()).orElse("<Unknown>");
                    LOG.error(String.format("RepresentationDescriptor mismatch: target of %s %s is %s %s but is not in its ownedDescriptors.", descMC, descriptorId,
                            targetMC, targetId));
                }
            }
        }
        return nbIssues;
    }

    /**
     * Checks each rule independently, so one object can add up to five issues. Name and iconHash
     * must be null, the perseusContent and perseusParent extensions must be absent or null-valued,
     * and a metaclass is required.
     */
    private int checkLocalIntrinsicInvariants(ModelObjectID moID, IntrinsicModelObjectData intrinsic) {
        int nbIssues = 0;

        if (intrinsic.getName() != null) {
            nbIssues = nbIssues + 1;
            LOG.error(String.format("Intrinsic State of object %s has a name.", moID));
        }
        if (intrinsic.getIconHash() != null) {
            nbIssues = nbIssues + 1;
            LOG.error(String.format("Intrinsic State of object %s has a iconHash.", moID));
        }
        if (intrinsic.getExtensionSettings().get("perseusContent") != null) {
            nbIssues = nbIssues + 1;
            LOG.error(String.format("Intrinsic State of object %s has a perseusContent extension.", moID));
        }
        if (intrinsic.getExtensionSettings().get("perseusParent") != null) {
            nbIssues = nbIssues + 1;
            LOG.error(String.format("Intrinsic State of object %s has a perseusParent extension.", moID));
        }
        if (intrinsic.getMetaclass() == null) {
            nbIssues = nbIssues + 1;
            LOG.error(String.format("Intrinsic State of object %s has no metaclass.", moID));
        }
        return nbIssues;
    }
}
