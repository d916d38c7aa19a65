/*
 * Builds the Sirius form tree that lists the external OSLC links of the selected model element.
 * The tree has three levels: the element, then its link types, then the individual links. Children
 * of the element level come from the link service for a live project context, or from links stored
 * in a commit snapshot. Either way they also fill a shared "linksByType" map held in the
 * VariableManager, which the link-type level later reads, so a type's links exist only after its
 * parent's children were computed in the same variable scope. The id, label, icon and kind
 * providers each dispatch on the runtime class of SELF and fall back to the identity or label
 * service for other objects.
 */
package fr.brarivan.perseus.server.app.services.sb;

import fr.brarivan.perseus.server.app.data.CommitEditingContext;
import fr.brarivan.perseus.server.app.data.ProjectEditingContext;
import fr.brarivan.perseus.server.common.LabelUtil;
import fr.brarivan.perseus.server.oslc.api.IOslcLinkService;
import fr.brarivan.perseus.server.oslc.api.IOslcLinkingConfigurationHelper;
import fr.brarivan.perseus.server.oslc.api.graphql.OslcLinkType;
import fr.brarivan.perseus.server.oslc.dto.OslcLinkData;
import fr.brarivan.perseus.server.services.HTMLSanitizer;
import fr.brarivan.perseus.server.services.api.dto.model.ModelObjectNode;
import fr.brarivan.perseus.server.services.api.dto.versioning.LinksByType;
import fr.brarivan.perseus.server.services.api.dto.versioning.ModelObjectSnapshotNode;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.sirius.components.core.api.IIdentityService;
import org.eclipse.sirius.components.core.api.ILabelService;
import org.eclipse.sirius.components.emf.forms.api.IPropertiesValidationProvider;
import org.eclipse.sirius.components.forms.TreeNode;
import org.eclipse.sirius.components.forms.description.TreeDescription;
import org.eclipse.sirius.components.representations.Success;
import org.eclipse.sirius.components.representations.VariableManager;

/**
 * Its fields are only services and constants; per-render data reaches each provider through its
 * VariableManager.
 */
public class OslcLinksTreeProvider {

	private static final String WIDGET_ID = "SemanticBrowser";

	private static final String LINK_ICON_URL = "/static/images/link_black_24dp.svg";

	private final IIdentityService identityService;

	private final ILabelService labelService;

	private final IOslcLinkService oslcLinkService;

	private final Function<VariableManager, String> semanticTargetIdProvider;

	/**
	 * A no-op validation provider, so the tree reports no diagnostics; its three providers fill
	 * the description's diagnostics, kind and message slots.
	 */
	private final IPropertiesValidationProvider propertiesValidationProvider = new IPropertiesValidationProvider.NoOp();

	private final HTMLSanitizer htmlSanitizer;

	public OslcLinksTreeProvider(IIdentityService identityService, ILabelService labelService,
			IOslcLinkService oslcLinkService, HTMLSanitizer htmlSanitizer) {
		this.identityService = Objects.requireNonNull(identityService);
		this.labelService = Objects.requireNonNull(labelService);
		this.oslcLinkService = Objects.requireNonNull(oslcLinkService);
		this.htmlSanitizer = Objects.requireNonNull(htmlSanitizer);
		// The target id is the identity-service id of SELF, or null when SELF is absent.
		this.semanticTargetIdProvider = (VariableManager variableManager) -> {
			Optional<Object> self = variableManager.get(VariableManager.SELF, Object.class);
			return self.map(identityService::getId).orElse(null);
		};
	}

	/**
	 * The root has a fixed id and label, nodes are never checkable, and a check change returns
	 * Success without doing anything.
	 */
	public TreeDescription getTreeDescription() {
		return TreeDescription.newTreeDescription(WIDGET_ID)
				.idProvider(variableManager -> "oslc::links")
				.targetObjectIdProvider(semanticTargetIdProvider)
				.labelProvider(variableManager -> "External Links")
				.iconURLProvider(variableManager -> List.of(LINK_ICON_URL))
				.nodeIdProvider(this::getNodeId)
				.nodeLabelProvider(this::getNodeLabel)
				.nodeIconURLProvider(this::getNodeIconURL)
				.nodeKindProvider(this::getNodeKind)
				.nodeSelectableProvider(this::isNodeSelectable)
				.nodeEndIconsURLProvider(variableManager -> List.of())
				.childrenProvider(this::getCurrentChildren)
				.isCheckableProvider(variableManager -> false)
				.checkedValueProvider(variableManager -> false)
				.newCheckedValueHandler((variableManager, newValue) -> new Success())
				.expandedNodeIdsProvider(this::collectAllNodeIds)
				.diagnosticsProvider(propertiesValidationProvider.getDiagnosticsProvider())
				.kindProvider(propertiesValidationProvider.getKindProvider())
				.messageProvider(propertiesValidationProvider.getMessageProvider())
				.build();
	}

	/**
	 * A ProjectEditingContext reads live links, and a CommitEditingContext reads snapshot links;
	 * any other context, or a missing SELF or editingContext, gives no children.
	 */
	private List<?> getCurrentChildren(VariableManager variableManager) {
		return variableManager.get(VariableManager.SELF, Object.class).flatMap(self -> {
			return variableManager.get("editingContext", Object.class).map(editingContext -> {
				if (editingContext instanceof ProjectEditingContext pec) {
					return getCurrentNodeChildren(self, pec.getProjectId(), variableManager);
				} else if (editingContext instanceof CommitEditingContext cec) {
					return getCurrentSnapshotChildren(self, cec, variableManager);
				}
				return List.of();
			});
		}).orElseGet(List::of);
	}

	private List<?> getCurrentNodeChildren(Object self, String projectId, VariableManager variableManager) {
		List<?> result;
		if (self instanceof ModelObjectNode node) {
			result = getModelObjectNodeChildren(node, projectId, variableManager);
		} else if (self instanceof OslcLinkType dto) {
			result = getOslcLinkTypeChildren(dto, variableManager);
		} else {
			result = Collections.emptyList();
		}
		return result;
	}

	private List<?> getCurrentSnapshotChildren(Object self, CommitEditingContext cec, VariableManager variableManager) {
		List<?> result;
		if (self instanceof ModelObjectSnapshotNode node) {
			result = getModelObjectSnapshotChildren(node, variableManager);
		} else if (self instanceof OslcLinkType dto) {
			result = getOslcLinkTypeChildren(dto, variableManager);
		} else {
			result = Collections.emptyList();
		}
		return result;
	}

	/**
	 * Fetches this element's links grouped by type, records them in the shared map, and returns
	 * only the types as children; the links become the types' own children.
	 */
	private List<?> getModelObjectNodeChildren(ModelObjectNode mon, String projectId, VariableManager variableManager) {
		String objectId = mon.getId();
		long modelId = mon.getModelId();
		Map<OslcLinkType, List<OslcLinkData>> linksByType = oslcLinkService.getOslcLinksByTypeForModelObject(projectId,
				modelId, objectId);
		// Appends to the list already stored under a type, creating it if absent; get() throws
		// NoSuchElementException when the "linksByType" variable is missing, and the stored map
		// must be mutable.
		linksByType.entrySet().stream().forEach(entry -> {
			List<OslcLinkData> varLinksByType = (List<OslcLinkData>) variableManager.get("linksByType", Map.class).get()
					.computeIfAbsent(entry.getKey(), key -> new ArrayList<>());
			varLinksByType.addAll(entry.getValue());
		});
		List<OslcLinkType> result = new ArrayList<>(linksByType.keySet());
		// sort those elements to display them in a pretty order
		// including null values
		result.sort((lt1, lt2) -> {
			if (lt1.getLabel() == null) {
				if (lt2.getLabel() == null) {
					return 0;
				}
				return -1;
			}
			if (lt2.getLabel() == null) {
				return 1;
			}
			return lt1.getLabel().compareTo(lt2.getLabel());
		});
		return result;
	}

	/**
	 * Rebuilds link types and link data from the links saved in the snapshot, without calling the
	 * link service.
	 */
	private List<?> getModelObjectSnapshotChildren(ModelObjectSnapshotNode node, VariableManager variableManager) {
		List<LinksByType> links = node.snapshot().getLinks();
		// A snapshot with no stored links has no children.
		if (links == null) {
			return List.of();
		}
		Optional<IOslcLinkingConfigurationHelper> oslcLinkingConfig = variableManager.get("oslcLinkingConfig",
				IOslcLinkingConfigurationHelper.class);
		List<OslcLinkType> result = links.stream().map(lbt -> {
			String uri = lbt.getTypeUri();
			// URI.create throws IllegalArgumentException on a malformed type URI, which aborts the
			// whole child computation.
			URI typeUri = URI.create(uri);
			// Takes the configured link type when the helper, if present, knows the URI; otherwise
			// builds a fallback OslcLinkType from the URI and its string form.
			OslcLinkType linkType = oslcLinkingConfig.flatMap(helper -> helper.findLinkType(typeUri))
					.orElseGet(() -> new OslcLinkType(typeUri, uri, null));
			// Each stored resource becomes link data with a fresh random UUID and an empty
			// Optional, so these ids change on every computation.
			List<OslcLinkData> linkDataList = lbt.getResources().stream()
					.map(link -> new OslcLinkData(UUID.randomUUID(), link.getResource(), Optional.empty(), link.getTitle()))
					.toList();
			// Uses put, so this replaces any list already stored for the type, unlike the append
			// in the live case.
			variableManager.get("linksByType", Map.class).get().put(linkType, linkDataList);
			return linkType;
		}).collect(Collectors.toCollection(() -> new ArrayList<>(links.size())));

		// Same ordering as the live case: null labels first, then by label.
		result.sort((lt1, lt2) -> {
			if (lt1.getLabel() == null) {
				if (lt2.getLabel() == null) {
					return 0;
				}
				return -1;
			}
			if (lt2.getLabel() == null) {
				return 1;
			}
			return lt1.getLabel().compareTo(lt2.getLabel());
		});

		return result;
	}

	/**
	 * Returns the links stored for this type by its parent's child computation, so it relies on
	 * that having run first with the same "linksByType" map; the lookup goes through the
	 * OslcLinkType key's equals and hashCode.
	 */
	private List<?> getOslcLinkTypeChildren(OslcLinkType linkType, VariableManager variableManager) {
		Map<OslcLinkType, List<OslcLinkData>> linksByType = variableManager.get("linksByType", Map.class).get();
		return linksByType.get(linkType);
	}

	private String getNodeId(VariableManager variableManager) {
		String result = null;
		Object self = variableManager.get(VariableManager.SELF, Object.class).orElse(null);
		if (self instanceof ModelObjectNode motn) {
			// The "mon/" prefix keeps model element ids apart from the other id forms built here.
			result = "mon/" + motn.getId();
		} else if (self instanceof OslcLinkData link) {
			// Joins the link's UUID and artifact URL with "#".
			result = link.id().toString() + "#" + link.artifactUrl();
		} else if (self instanceof OslcLinkType type) {
			// A name-based UUID from the type URI string, so the same URI always yields the same
			// id, even when the OslcLinkType instance is rebuilt as in the snapshot case.
			result = UUID.nameUUIDFromBytes(String.valueOf(type.getUri()).getBytes()).toString();
		} else if (self != null) {
			// Any other non-null object takes its id from the identity service; a missing SELF
			// gives a null id.
			result = this.identityService.getId(self);
		}
		return result;
	}

	private String getNodeLabel(VariableManager variableManager) {
		String result = null;
		Object self = variableManager.get(VariableManager.SELF, Object.class).orElse(null);
		if (self instanceof ModelObjectNode) {
			result = ((ModelObjectNode) self).getLabel();
		} else if (self instanceof OslcLinkData link) {
			// The title goes through the sanitizer; String.valueOf turns a null title into "null"
			// first.
			result = this.htmlSanitizer.sanitizeHTML(String.valueOf(link.title()));
		} else if (self instanceof OslcLinkType type) {
			// String.valueOf never returns null, so a type with a null label shows "null" rather
			// than "<Unnamed>".
			result = String.valueOf(type.getLabel());
		} else if (self != null) {
			// Other objects use the label service's styled label, shortened by LabelUtil.
			result = this.labelService.getStyledLabel(self).toString();
			result = LabelUtil.getTruncatedLabel(result);
		}
		// Covers a missing SELF and any branch that produced null.
		if (result == null) {
			result = "<Unnamed>";
		}
		return result;
	}

	/**
	 * Returns null when SELF is absent; model elements and links share the link icon.
	 */
	private List<String> getNodeIconURL(VariableManager variableManager) {
		List<String> result = null;
		Object self = variableManager.get(VariableManager.SELF, Object.class).orElse(null);
		if (self instanceof ModelObjectNode) {
			result = List.of(LINK_ICON_URL);
		} else if (self instanceof OslcLinkData) {
			result = List.of(LINK_ICON_URL);
		} else if (self instanceof OslcLinkType) {
			// Link-type nodes get their own icon, distinct from the link icon.
			result = List.of("/static/images/ExternalLink.png");
		} else if (self != null) {
			result = this.labelService.getImagePaths(self);
		}
		return result;
	}

	/**
	 * Maps each node class to a fixed kind string; other objects get the identity service's kind,
	 * and a missing SELF gives null.
	 */
	private String getNodeKind(VariableManager variableManager) {
		String result = null;
		Object self = variableManager.get(VariableManager.SELF, Object.class).orElse(null);
		if (self instanceof ModelObjectNode) {
			result = "perseus://ModelObject";
		} else if (self instanceof OslcLinkData) {
			result = "perseus://ExtLink";
		} else if (self instanceof OslcLinkType) {
			result = "obeoStudio://category";
		} else if (self != null) {
			result = this.identityService.getKind(self);
		}
		return result;
	}

	private boolean isNodeSelectable(VariableManager variableManager) {
		boolean result = false;
		Object self = variableManager.get(VariableManager.SELF, Object.class).orElse(null);
		if (self instanceof OslcLinkData) {
			result = false;
		}
		return result;
	}

	/**
	 * Lists the id of every TreeNode in the "nodes" variable, so the whole tree is expanded;
	 * non-TreeNode elements are skipped and a missing variable expands nothing.
	 */
	private List<String> collectAllNodeIds(VariableManager variableManager) {
		List<String> result = new ArrayList<>();
		for (Object element : variableManager.get("nodes", List.class).orElse(List.of())) {
			if (element instanceof TreeNode node) {
				result.add(node.getId());
			}
		}
		return result;
	}

}
