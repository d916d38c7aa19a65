/*
 * Builds the read-only form widgets that show one structural feature of a model object snapshot,
 * and picks the widget kind for each feature. getIfDescriptions returns four conditional blocks: a
 * text field, a checkbox, a radio group for enums and a list of referenced objects. Each block is
 * guarded by a predicate over the "structuralFeature", "modelSnapshotContext" and self variables.
 * All widgets share the id, label and help-text providers. Every edit handler answers with a
 * Failure carrying a localized message. Values come from the snapshot's intrinsic settings first
 * and its derived settings second, and references are looked up in the "commit" variable's commit.
 */
package fr.brarivan.perseus.server.app.properties;

import fr.brarivan.perseus.server.common.representations.PerseusRepresentationUtils;
import fr.brarivan.perseus.server.dto.meta.AbstractMStructuralFeatureDTO;
import fr.brarivan.perseus.server.dto.meta.MAttributeDTO;
import fr.brarivan.perseus.server.dto.meta.MEnumDTO;
import fr.brarivan.perseus.server.dto.meta.MEnumLiteralDTO;
import fr.brarivan.perseus.server.dto.meta.MReferenceDTO;
import fr.brarivan.perseus.server.dto.meta.MetaclassDTO;
import fr.brarivan.perseus.server.meta.MetaclassQName;
import fr.brarivan.perseus.server.model.domain.mappings.ModelSnapshotContext;
import fr.brarivan.perseus.server.services.api.IIconService;
import fr.brarivan.perseus.server.services.api.dto.versioning.AbstractModelObjectData;
import fr.brarivan.perseus.server.services.api.dto.versioning.DerivedModelObjectData;
import fr.brarivan.perseus.server.services.api.dto.versioning.IntrinsicModelObjectData;
import fr.brarivan.perseus.server.services.api.dto.versioning.ModelObjectSnapshot;
import fr.brarivan.perseus.server.services.api.dto.versioning.ModelObjectSnapshotNode;
import fr.brarivan.perseus.server.services.api.model.versioning.IModelObjectSnapshotSearchService;
import fr.brarivan.perseus.server.services.api.modelobject.IModelObjectID;
import fr.brarivan.perseus.server.versioning.ICommit;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.sirius.components.core.api.IIdentityService;
import org.eclipse.sirius.components.forms.ListStyle;
import org.eclipse.sirius.components.forms.description.AbstractControlDescription;
import org.eclipse.sirius.components.forms.description.CheckboxDescription;
import org.eclipse.sirius.components.forms.description.IfDescription;
import org.eclipse.sirius.components.forms.description.ListDescription;
import org.eclipse.sirius.components.forms.description.RadioDescription;
import org.eclipse.sirius.components.forms.description.TextfieldDescription;
import org.eclipse.sirius.components.representations.Failure;
import org.eclipse.sirius.components.representations.Success;
import org.eclipse.sirius.components.representations.VariableManager;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Component;

/**
 * Spring component whose descriptions are built from the injected search, message, icon and
 * identity services.
 */
@Component
public class ModelObjectSnapshotStructuralFeaturesIfDescriptionProvider {

	private static final String TEXTFIELD_DESCRIPTION_ID = "Textfield";

	private static final String LIST_DESCRIPTION_ID = "List";

	private final IModelObjectSnapshotSearchService modelObjectSnapshotSearchService;

	private final MessageSourceAccessor modelAppMessageSourceAccessor;

	private final IIdentityService identityService;

	private final IIconService iconService;

	/**
	 * Maps the self variable to its identity-service id, or null when self is absent; shared by
	 * every If block and every control.
	 */
	private final Function<VariableManager, String> semanticTargetIdProvider;

	public ModelObjectSnapshotStructuralFeaturesIfDescriptionProvider(
			IModelObjectSnapshotSearchService modelObjectSnapshotSearchService,
			@Qualifier("modelAppMessageSourceAccessor") MessageSourceAccessor msgAccessor, IIconService iconService,
			IIdentityService identityService) {
		this.modelObjectSnapshotSearchService = Objects.requireNonNull(modelObjectSnapshotSearchService);
		this.modelAppMessageSourceAccessor = Objects.requireNonNull(msgAccessor);
		this.iconService = Objects.requireNonNull(iconService);
		this.identityService = Objects.requireNonNull(identityService);

		this.semanticTargetIdProvider = variableManager -> variableManager.get(VariableManager.SELF, Object.class)
										.map(this.identityService::getId)
										.orElse(null);
	}

	/**
	 * A block renders only when its predicate holds for the current feature; the text predicate
	 * excludes enum and boolean attributes, so those get the radio group or the checkbox instead
	 * of a second text field.
	 */
	public List<AbstractControlDescription> getIfDescriptions() {
		return List.of(IfDescription.newIfDescription("IfText")
					   .targetObjectIdProvider(semanticTargetIdProvider)
					   .predicate(this::isTextAttribute)
					   .controlDescriptions(Collections.singletonList(getTextfieldDescription()))
					   .build(),
					   IfDescription.newIfDescription("IfBoolean")
					   .targetObjectIdProvider(semanticTargetIdProvider)
					   .predicate(this::isBooleanAttribute)
					   .controlDescriptions(Collections.singletonList(getCheckboxDescription()))
					   .build(),
					   IfDescription.newIfDescription("IfEnum")
					   .targetObjectIdProvider(semanticTargetIdProvider)
					   .predicate(this::isEnumAttribute)
					   .controlDescriptions(Collections.singletonList(getRadioDescription()))
					   .build(),
					   IfDescription.newIfDescription("IfMReference")
					   .targetObjectIdProvider(semanticTargetIdProvider)
					   .predicate(this::isModelObjectMReference)
					   .controlDescriptions(Collections.singletonList(getListDescription()))
					   .build()
				);
	}

	/**
	 * True only for an MAttributeDTO that is neither an enum nor boolean-typed; with no attribute
	 * in the variables it is false.
	 */
	private boolean isTextAttribute(VariableManager variableManager) {
		var result = !isEnumAttribute(variableManager)
					 && variableManager.get("structuralFeature", MAttributeDTO.class)
					 .map(att -> !isBoolean(att))
					 .orElse(false);
		return result;
	}

	private boolean isBooleanAttribute(VariableManager variableManager) {
		var result = variableManager.get("structuralFeature",
										MAttributeDTO.class)
					 .map(this::isBoolean)
					 .orElse(false);
		return result;
	}

	/**
	 * Enum detection resolves the attribute's type through the model snapshot context; without
	 * that variable, or when the type does not resolve to an MEnumDTO, the attribute is not
	 * treated as an enum.
	 */
	private boolean isEnumAttribute(VariableManager variableManager) {
		var result = variableManager.get("structuralFeature",
										MAttributeDTO.class)
					 .map(att -> {
						boolean isEnum = variableManager.get("modelSnapshotContext", ModelSnapshotContext.class)
								.map(modelContext -> {
									// Resolve the attribute type
									var attType = modelContext.resolve(att.getType()).orElse(null);
									return attType instanceof MEnumDTO;
								})
								.orElse(false); 
						return isEnum;
					})
					 .orElse(false);
		return result;
	}

	private boolean isBoolean(MAttributeDTO att) {
		// Matches on the type name only, so just "Boolean" and "EBoolean" count; a type named
		// "boolean" would go to the text field.
		return att.getType().getName().equals("Boolean") || att.getType().getName().equals("EBoolean");
	}

	/**
	 * The text field shows getValue's string and is always read-only; its new-value handler
	 * returns a Failure with the props.update.msg message for any input.
	 */
	private TextfieldDescription getTextfieldDescription() {
		return TextfieldDescription.newTextfieldDescription(TEXTFIELD_DESCRIPTION_ID)
			   .diagnosticsProvider(vm -> Collections.emptyList())
			   .helpTextProvider(this::getSFDescription)
			   .idProvider(this::getId)
			   .isReadOnlyProvider(vm -> true)
			   .kindProvider(o -> "")
			   .labelProvider(this::getLabel)
			   .messageProvider(o -> "")
			   .newValueHandler((vm, newValue) -> new Failure(modelAppMessageSourceAccessor.getMessage("props.update.msg")))
			   .targetObjectIdProvider(semanticTargetIdProvider)
			   .valueProvider(this::getValue)
			   .build();
	}

	/**
	 * Radio options are the literals of the attribute's resolved enum type, and each literal
	 * string serves as both the option id and its label.
	 */
	private RadioDescription getRadioDescription() {
		return RadioDescription.newRadioDescription("Radio")
										  .diagnosticsProvider(vm -> Collections.emptyList())
										  .helpTextProvider(this::getSFDescription)
										  .idProvider(this::getId)
										  .isReadOnlyProvider(vm -> true)
										  .kindProvider(o -> "")
										  .labelProvider(this::getLabel)
										  .messageProvider(o -> "")
										  .newValueHandler(
												  (vm, newValue) -> new Failure(modelAppMessageSourceAccessor.getMessage("props.update.msg"))
										  )
										  .optionIdProvider(
												  vm -> vm.get("candidate", MEnumLiteralDTO.class).get().getLiteral())
										  .optionLabelProvider(
												  vm -> vm.get("candidate", MEnumLiteralDTO.class).get().getLiteral())
										  .optionSelectedProvider(vm -> {
											  // An option is selected when the displayed value
											  // equals its literal; getValue gives "" when no
											  // value is set, so no option is selected then.
											  String value = this.getValue(vm);
											  MEnumLiteralDTO enumLiteralDTO = vm.get("candidate",
													  MEnumLiteralDTO.class).get();
											  return value.equals(enumLiteralDTO.getLiteral());
										  })
										  .optionsProvider(vm -> {
											  // Calls get() directly, so it needs the
											  // MAttributeDTO that the IfEnum predicate has
											  // already required.
											  var attTypePName = vm.get("structuralFeature",
													  MAttributeDTO.class).map(att -> att.getType()).get();
											  // When the context is missing or the type does not
											  // resolve, the radio group has no options.
											  @SuppressWarnings("unchecked") // filtered by if description isEnumPredicate
											  var values = vm.get("modelSnapshotContext", ModelSnapshotContext.class)
													  .flatMap(modelContext -> modelContext.resolve(attTypePName))
													  .map(MEnumDTO.class::cast)
													  .map(enumDto -> enumDto.getLiterals())
													  .orElse(List.of());
											  return values;
										  })
										  .targetObjectIdProvider(semanticTargetIdProvider)
										  .build();
	}

	/**
	 * Boolean.parseBoolean checks the box only for a case-insensitive "true"; an empty or missing
	 * value shows it unchecked.
	 */
	private CheckboxDescription getCheckboxDescription() {
		return CheckboxDescription.newCheckboxDescription("Checkbox")
			   .diagnosticsProvider(vm -> Collections.emptyList())
			   .helpTextProvider(this::getSFDescription)
			   .idProvider(this::getId)
			   .isReadOnlyProvider(vm -> true)
			   .kindProvider(o -> "")
			   .labelProvider(this::getLabel)
			   .messageProvider(o -> "")
			   .newValueHandler((vm, newValue) -> new Failure(modelAppMessageSourceAccessor.getMessage("props.update.msg")))
			   .targetObjectIdProvider(semanticTargetIdProvider)
			   .valueProvider(vm -> Boolean.parseBoolean(this.getValue(vm)))
			   .build();
	}

	/**
	 * Widget id joins the object id and the feature uid with "#", e.g. object "a1" and uid 42 give
	 * "a1#42"; it is "" when either variable is missing.
	 */
	private String getId(VariableManager variableManager) {
		var optionalNode = variableManager.get(VariableManager.SELF, ModelObjectSnapshotNode.class);
		var optionalAtt = variableManager.get("structuralFeature", AbstractMStructuralFeatureDTO.class);
		if (optionalNode.isPresent() && optionalAtt.isPresent()) {
			return optionalNode.get().objectId()+"#"+Long.toString(optionalAtt.get().getUid());
		}
		return "";
	}

	/**
	 * Uses the feature name, swapped for the label of the first WidgetMapping with that name when
	 * a "widgetMappings" list is present; with no feature the label is "".
	 */
	private String getLabel(VariableManager variableManager) {
		Optional<List> optWidgetMappings = variableManager.get("widgetMappings", List.class);

		return variableManager.get("structuralFeature", AbstractMStructuralFeatureDTO.class)
			.map(sf -> sf.getName())
			.map(sfName -> {
				if(optWidgetMappings.isPresent()) {
					// Unchecked cast: the list's elements are taken to be WidgetMapping records.
					List<WidgetMapping> widgetMappings = (List<WidgetMapping>) optWidgetMappings.get();

					// Try and find a widget mapping matching the attribute name
					return widgetMappings.stream()
							.filter(wm -> sfName.equals(wm.name()))
							.findFirst()
							.map(WidgetMapping::label)
							.orElse(sfName);
				} else {
					return sfName;
				}
			})
			.orElse("");
	}

	/**
	 * Help text is the feature's own description, or "" without a feature.
	 */
	private String getSFDescription(VariableManager variableManager) {
		return variableManager.get("structuralFeature", AbstractMStructuralFeatureDTO.class)
			.map(sf -> sf.getDescription()).orElse("");
	}

	/**
	 * Reads the shown value as a string; "" when self is not a snapshot node or the feature is not
	 * an attribute.
	 */
	private String getValue(VariableManager variableManager) {
		var optionalObject = variableManager.get(VariableManager.SELF, ModelObjectSnapshotNode.class);
		var optionalAttribute = variableManager.get("structuralFeature", MAttributeDTO.class);
		if (optionalObject.isPresent() && optionalAttribute.isPresent()) {
			var snapshot = optionalObject.get();
			var attribute = optionalAttribute.get();
			var intrinsic = snapshot.snapshot().getIntrinsic();
			// Derived data may be null, so it is wrapped before use.
			var optDerived = Optional.ofNullable(snapshot.snapshot().getDerived());
			var attName = attribute.getName();
			
			// "name" shows the derived title rather than a stored setting, and "id" shows the
			// snapshot's object id.
			if ("name".equals(attName)) {
				return optDerived.map(DerivedModelObjectData::getTitle).orElse("");
			} else if ("id".equals(attName)) {
				return snapshot.objectId();
			} else {
				// Intrinsic settings win and derived settings are the fallback; e.g. with no
				// intrinsic "size" and derived "size" = 3 the result is "3", and a name found in
				// neither gives "".
				return Optional.ofNullable(intrinsic.getStructuralFeatureSettings().get(attName))
						.or(() -> optDerived.map(AbstractModelObjectData::getStructuralFeatureSettings).map(m -> m.get(attName)))
						.map(Object::toString).orElse("");
			}
		}
		
		return "";
	}

	/**
	 * Unlike the attribute predicates, this one also requires self to be a snapshot node, because
	 * the items are resolved from that node.
	 */
	private boolean isModelObjectMReference(VariableManager variableManager) {
		return variableManager
				.get("structuralFeature", MReferenceDTO.class)
				.isPresent()
				&& variableManager.get(VariableManager.SELF, ModelObjectSnapshotNode.class).isPresent();
	}

	/**
	 * Read-only list of referenced objects; clicks and deletes return Success without acting, and
	 * no item is deletable. Item providers read the "candidate" variable, which holds each element
	 * from getReferencedElements.
	 */
	private ListDescription getListDescription() {
		return ListDescription.newListDescription(LIST_DESCRIPTION_ID)
			   .diagnosticsProvider(vm -> Collections.emptyList())
			   .helpTextProvider(this::getSFDescription)
			   .iconURLProvider(vm -> List.of())
			   .idProvider(this::getId)
			   .isReadOnlyProvider(vm -> true)
			   .itemClickHandlerProvider(vm -> new Success())
			   .itemDeletableProvider(vm -> false)
			   .itemDeleteHandlerProvider(vm -> new Success())
			   .itemIconURLProvider(this::getItemIconURL)
			   .itemIdProvider(this::getItemId)
			   .itemKindProvider(this::getItemKind)
			   .itemLabelProvider(this::getItemLabel)
			   .itemsProvider(this::getReferencedElements)
			   .kindProvider(o -> "")
			   .labelProvider(this::getLabel)
			   .messageProvider(o -> "")
			   .styleProvider(vm -> ListStyle.newListStyle().build())
			   .targetObjectIdProvider(semanticTargetIdProvider)
			   .build();
	}

	/**
	 * Needs the self node, a reference feature and the "commit" variable, and returns an empty
	 * list otherwise. The setting is read from intrinsic data, then derived data, and holds either
	 * one id string or a list of ids.
	 */
	private List<? extends Object> getReferencedElements(VariableManager variableManager) {
		var optionalObject = variableManager.get(VariableManager.SELF, ModelObjectSnapshotNode.class);
		var optRef = variableManager.get("structuralFeature", MReferenceDTO.class);
		var optCommit = variableManager.get("commit", ICommit.class);
		if (optionalObject.isPresent() && optRef.isPresent() && optCommit.isPresent()) {
			var imos = optionalObject.get();
			var ref  = optRef.get();
			var commit = optCommit.get();
			var intrinsic = imos.snapshot().getIntrinsic();
			var optDerived = Optional.ofNullable(imos.snapshot().getDerived());
			var refName = ref.getName();
	
			return Optional.ofNullable(intrinsic.getStructuralFeatureSettings().get(refName))
					.or(() -> optDerived.map(AbstractModelObjectData::getStructuralFeatureSettings).map(m -> m.get(refName)))
					.map(idList -> {
						List<IModelObjectID> moidList;
						// A single string id becomes a one-element id list in the node's own
						// model.
						if (idList instanceof String objId) {
							var moId  = imos.model().id().forObject(objId);
							moidList = List.of(moId);
						} else if (idList instanceof List) {
							// List elements are turned into ids with String.valueOf, so non-String
							// entries are searched too.
							moidList = ((List<?>)idList).stream()
								.map(objId -> imos.model().id().forObject(String.valueOf(objId)))
								.toList();
						} else {
							moidList = List.of();
						}
						// One search fetches all ids from the commit, and the results are keyed by
						// plain object id so they can be matched against the setting's raw values.
						var nodesByUid = modelObjectSnapshotSearchService.findModelObjectsInCommit(moidList, commit)
								.entrySet().stream()
								.collect(Collectors.toMap(e -> e.getKey().getObjectId(),
										e -> new ModelObjectSnapshotNode(imos.model(), e.getKey().getObjectId(), e.getValue())));
	
						// Referenced objects missing from the commit are shown as unknown placeholders
						if (idList instanceof String uid) {
							// A single id gives exactly one item, either the found node or a
							// placeholder with an empty snapshot whose intrinsic metaclass is the
							// unknown metaclass.
							return List.<ModelObjectSnapshotNode>of(Optional.ofNullable(nodesByUid.get(uid))
									.orElseGet(() -> {
										var unknownMO = new ModelObjectSnapshotNode(imos.model(), String.valueOf(uid), new ModelObjectSnapshot());
										var unknownIntrinsic = new IntrinsicModelObjectData();
										unknownIntrinsic.setMetaclass(MetaclassQName.forString(MetaclassDTO.unknown().getURI().toString()));
										unknownMO.snapshot().setIntrinsic(unknownIntrinsic);
										return unknownMO;
									}));
						} else {
							// The lookup uses String.valueOf of each list element, as the search
							// did, so non-String ids are matched too.
							return ((List<?>)idList).stream()
									.map(uid -> Optional.ofNullable(nodesByUid.get(String.valueOf(uid)))
											.orElseGet(() -> {
												var unknownMO = new ModelObjectSnapshotNode(imos.model(), String.valueOf(uid), new ModelObjectSnapshot());
												var unknownIntrinsic = new IntrinsicModelObjectData();
												unknownIntrinsic.setMetaclass(MetaclassQName.forString(MetaclassDTO.unknown().getURI().toString()));
												unknownMO.snapshot().setIntrinsic(unknownIntrinsic);
												return unknownMO;
											}))
									.toList();
						}
					})
					.orElse(List.of());
		}
		
		return List.of();
	}

	/**
	 * Item label is the candidate's derived title; a candidate with no derived data, such as a
	 * placeholder without one, shows "".
	 */
	private String getItemLabel(VariableManager variableManager) {
		return variableManager.get("candidate", ModelObjectSnapshotNode.class)
				.map(imos -> Optional.ofNullable(imos.snapshot().getDerived())
						.map(DerivedModelObjectData::getTitle)
						.orElse(""))
				.orElse("");
	}

	/**
	 * Gives at most one URL, and none unless the context, the candidate and its resolved metaclass
	 * are all present; the icon path uses the derived icon hash, or null without derived data,
	 * together with the metaclass uid.
	 */
	private List<String> getItemIconURL(VariableManager vm) {
		return	vm.get("modelSnapshotContext", ModelSnapshotContext.class)
				.flatMap(context ->
					vm.get("candidate", ModelObjectSnapshotNode.class)
						.flatMap(imos -> 
							context.resolve(imos.snapshot().getIntrinsic().getMetaclass())
								.map(mcDTO -> iconService.getIconPath(
											Optional.ofNullable(imos.snapshot().getDerived())
												.map(DerivedModelObjectData::getIconHash)
												.orElse(null),
											mcDTO.getUid().longValue()))
						)
				)
				.map(List::of)
				.orElse(List.of());
	}

	/**
	 * Item id is the representation id built from the candidate's model id and object id.
	 */
	private String getItemId(VariableManager variableManager) {
		return variableManager.get("candidate", ModelObjectSnapshotNode.class)
				.map(imos -> PerseusRepresentationUtils.toModelObjectRepId(imos.model().id().getModelId(), imos.objectId()))
				.orElse("");
	}

	/**
	 * Every list item reports the same kind.
	 */
	private String getItemKind(VariableManager variableManager) {
		return 	"ModelObject";
	}
}
