/*
 * Builds the conditional, read-only form widgets for a model object node's structural features.
 * Each of four IfDescriptions gates one control with a predicate on the "structuralFeature"
 * variable: a textfield, checkbox or radio for attributes, and a list for references. Attribute
 * controls read through getValue, which takes name and id from the node and every other attribute
 * from the stored object's JSON properties. The reference list reads through
 * getReferencedElements, which loads the outgoing ids. Both readers fetch the object from the
 * repository on first use and cache the resulting map in the VariableManager, so later reads on
 * the same manager skip the lookup.
 */
package fr.brarivan.perseus.server.app.properties;

import fr.brarivan.perseus.server.IModelObject;
import fr.brarivan.perseus.server.ModelObjectID;
import fr.brarivan.perseus.server.common.representations.PerseusRepresentationUtils;
import fr.brarivan.perseus.server.dto.PName;
import fr.brarivan.perseus.server.dto.meta.AbstractMClassifierDTO;
import fr.brarivan.perseus.server.dto.meta.AbstractMStructuralFeatureDTO;
import fr.brarivan.perseus.server.dto.meta.MAttributeDTO;
import fr.brarivan.perseus.server.dto.meta.MEnumDTO;
import fr.brarivan.perseus.server.dto.meta.MEnumLiteralDTO;
import fr.brarivan.perseus.server.dto.meta.MReferenceDTO;
import fr.brarivan.perseus.server.infra.entities.ModelObject;
import fr.brarivan.perseus.server.repositories.IModelObjectRepository;
import fr.brarivan.perseus.server.services.IModelContext;
import fr.brarivan.perseus.server.services.api.IIconService;
import fr.brarivan.perseus.server.services.api.dto.model.ModelObjectNode;

import java.util.Collections;
import java.util.List;
import java.util.Map;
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

@Component
public class ModelObjectNodeStructuralFeaturesIfDescriptionProvider {
    /**
     * Variable name under which getValue caches the object's JSON property map, or an empty map
     * when the object was not found.
     */
    private static final String CURRENT_MO_PROPS = "currentMOProps";

    /**
     * Id shared by the textfield description; the other controls use their own ids.
     */
    private static final String TEXTFIELD_DESCRIPTION_ID = "Textfield";

    /**
     * Cache of the current ModelObject's outgoing references.
     */
    private static final String CURRENT_MO_REFS = "currentMORefs";

    /**
     * Id of the list description built for reference features.
     */
    private static final String LIST_DESCRIPTION_ID = "List";

    private final IModelObjectRepository modelObjectRepo;

    /**
     * Supplies the localized "props.update.msg" text returned as a Failure by every value-change
     * handler, so edits from these widgets are always rejected.
     */
    private final MessageSourceAccessor modelAppMessageSourceAccessor;

    private final IIdentityService identityService;

    private final IIconService iconService;

    /**
     * Computes the target object id from SELF through the identity service, giving null when SELF
     * is absent; shared by the IfDescriptions and by every control.
     */
    private final Function<VariableManager, String> semanticTargetIdProvider;

    /**
     * The Qualifier picks the named message source bean; each dependency is null-checked so a
     * missing one fails at construction instead of at first render.
     */
    public ModelObjectNodeStructuralFeaturesIfDescriptionProvider(
            IModelObjectRepository modelObjectRepo,
            @Qualifier("modelAppMessageSourceAccessor") MessageSourceAccessor msgAccessor,
            IIconService iconService,
            IIdentityService identityService) {
        this.modelObjectRepo = Objects.requireNonNull(modelObjectRepo);
        this.modelAppMessageSourceAccessor = Objects.requireNonNull(msgAccessor);
        this.iconService = Objects.requireNonNull(iconService);
        this.identityService = Objects.requireNonNull(identityService);
        this.semanticTargetIdProvider = variableManager -> variableManager.get(VariableManager.SELF, Object.class)
                .map(this.identityService::getId)
                .orElse(null);
    }

    /**
     * The order of this list is the order of the IfDescriptions. The text, boolean and enum
     * predicates only pass for MAttributeDTO features, and the reference one needs an
     * MReferenceDTO plus a ModelObjectNode as SELF, so a reference never reaches an attribute
     * control.
     */
    public List<AbstractControlDescription> getIfDescriptions() {
        return List.of(
                this.createIfDescription("IfText", Collections.singletonList(this.getTextfieldDescription()),
                        this::isTextAttribute),
                this.createIfDescription("IfBoolean", Collections.singletonList(this.getCheckboxDescription()),
                        this::isBooleanAttribute),
                this.createIfDescription("IfEnum", Collections.singletonList(this.getRadioDescription()),
                        this::isEnumAttribute),
                this.createIfDescription("IfMReference", Collections.singletonList(this.getListDescription()),
                        this::isModelObjectMReference));
    }

    /**
     * Wraps the given controls in an IfDescription that uses the shared target id provider and
     * renders them only when the predicate is true.
     */
    private IfDescription createIfDescription(String name, List<AbstractControlDescription> description, Function<VariableManager, Boolean> predicate) {
        return IfDescription.newIfDescription(name)
                .targetObjectIdProvider(this.semanticTargetIdProvider)
                .predicate(predicate)
                .controlDescriptions(description)
                .build();
    }

    /**
     * True only for attributes that are neither enums nor booleans, so each plain attribute gets
     * exactly one of the textfield, checkbox or radio. Any other feature type, or no feature at
     * all, yields false.
     */
    private boolean isTextAttribute(VariableManager variableManager) {
        // Enum attributes are handled by the radio description.
        return !this.isEnumAttribute(variableManager)
                && variableManager.get("structuralFeature", MAttributeDTO.class)
                        .map(att -> !this.isBoolean(att))
                        .orElse(false);
    }

    /**
     * False when the feature is missing or is not an MAttributeDTO; otherwise delegates to the
     * type-name check in isBoolean.
     */
    private boolean isBooleanAttribute(VariableManager variableManager) {
        return variableManager.get("structuralFeature", MAttributeDTO.class)
                .map(att -> this.isBoolean(att))
                .orElse(false);
    }

    /**
     * Resolves the attribute's type name through the model context and tests whether it is an
     * MEnumDTO. A missing feature, a missing context or an unresolved type (null, so instanceof
     * fails) all give false.
     */
    private boolean isEnumAttribute(VariableManager variableManager) {
        return variableManager.get("structuralFeature", MAttributeDTO.class)
                .map(att -> variableManager.get("modelContext", IModelContext.class)
                        .map(modelContext -> {
                            AbstractMClassifierDTO attType = modelContext.resolve(att.getType()).orElse(null);
                            return attType instanceof MEnumDTO;
                        }).orElse(false)).orElse(false);
    }

    /**
     * Matches the type's simple name exactly and case-sensitively, so only "Boolean" or "EBoolean"
     * count.
     */
    private boolean isBoolean(MAttributeDTO att) {
        // XXX Is BooleanProperty possible as well?
        return att.getType().getName().equals("Boolean")  || att.getType().getName().equals("EBoolean");
    }

    /**
     * Read-only textfield that shows the stored value as a string, the feature description as help
     * and an empty kind and message.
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
                .targetObjectIdProvider(this.semanticTargetIdProvider)
                .valueProvider(this::getValue)
                .build();
    }

    /**
     * Read-only radio whose options are the literals of the resolved enum type. Each literal
     * string serves as option id, label and selection key.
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
                .newValueHandler((vm, newValue) -> new Failure(modelAppMessageSourceAccessor.getMessage("props.update.msg")))
                .optionIdProvider(vm -> vm.get("candidate", MEnumLiteralDTO.class).get().getLiteral())
                .optionLabelProvider(vm -> vm.get("candidate", MEnumLiteralDTO.class).get().getLiteral())
                .optionSelectedProvider(vm -> {
                    // getValue returns "" rather than null, so equals is always safe; a stored
                    // value "RED" selects the option whose literal is "RED".
                    String value = this.getValue(vm);
                    MEnumLiteralDTO enumLiteralDTO = vm.get("candidate", MEnumLiteralDTO.class).get();
                    return value.equals(enumLiteralDTO.getLiteral());
                })
                .optionsProvider(vm -> {
                    // Calls get() directly because the IfEnum predicate has already guaranteed an
                    // attribute feature. The cast below relies on the same predicate having seen
                    // an MEnumDTO, and an unresolved type gives no options.
                    PName attTypePName = vm.get("structuralFeature", MAttributeDTO.class).map(att -> att.getType()).get();
                    return vm.get("modelContext", IModelContext.class)
                            .flatMap(modelContext -> modelContext.resolve(attTypePName))
                            .map(enumDto -> ((MEnumDTO) enumDto).getLiterals())
                            .orElse(List.of());
                })
                .targetObjectIdProvider(this.semanticTargetIdProvider)
                .build();
    }

    /**
     * Read-only checkbox that reuses getValue and parses its string.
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
                .targetObjectIdProvider(this.semanticTargetIdProvider)
                .valueProvider(vm -> Boolean.parseBoolean(this.getValue(vm)))
                .build();
    }

    /**
     * Builds a per-feature widget id from the node id and the feature uid, e.g. node "n1" with uid
     * 42 gives "n1#42". It returns "" when either variable is missing.
     */
    private String getId(VariableManager variableManager) {
        Optional<ModelObjectNode> optionalNode = variableManager.get(VariableManager.SELF, ModelObjectNode.class);
        Optional<AbstractMStructuralFeatureDTO> optionalAtt = variableManager.get("structuralFeature", AbstractMStructuralFeatureDTO.class);

        if (optionalNode.isPresent() && optionalAtt.isPresent()) {
            return optionalNode.get().getId() + '#' + Long.toString(optionalAtt.get().getUid());
        }
        return "";
    }

    /**
     * The optional "widgetMappings" list can rename features: the first entry whose name equals
     * the feature name supplies the label. Without a match or without the list, the feature name
     * itself is used, and "" when there is no feature. Entries are treated as WidgetMapping.
     */
    private String getLabel(VariableManager variableManager) {
        final Optional<List> optWidgetMappings = variableManager.get("widgetMappings", List.class);
        return variableManager.get("structuralFeature", AbstractMStructuralFeatureDTO.class)
                .map(sf -> sf.getName())
                .map(sfName -> {
                    if (optWidgetMappings.isPresent()) {
                        List<WidgetMapping> widgetMappings = optWidgetMappings.get();
                        return widgetMappings.stream()
                                .filter(wm -> sfName.equals(wm.name()))
                                .findFirst()
                                .map(WidgetMapping::label).orElse(sfName);
                    }
                    return sfName;
                })
                .orElse("");
    }

    /**
     * Help text is the feature's description; a missing feature or a null description both give
     * "", since Optional.map turns a null result into empty.
     */
    private String getSFDescription(VariableManager variableManager) {
            return variableManager.get("structuralFeature", AbstractMStructuralFeatureDTO.class)
                    .map(sf -> sf.getDescription()).orElse("");
    }

    /**
     * Returns the attribute's displayed value as a string, or "" when SELF is not a
     * ModelObjectNode or the feature is not an attribute.
     */
    private String getValue(VariableManager variableManager) {
        Optional<ModelObjectNode> optionalObject = variableManager.get(VariableManager.SELF, ModelObjectNode.class);
        Optional<MAttributeDTO> optionalAttribute = variableManager.get("structuralFeature", MAttributeDTO.class);
        if (optionalObject.isPresent() && optionalAttribute.isPresent()) {
            ModelObjectNode node = optionalObject.get();
            MAttributeDTO attribute = optionalAttribute.get();
            // The name and id attributes come straight from the node, without touching the
            // repository.
            if ("name".equals(attribute.getName())) {
                return node.getLabel();
            } else if ("id".equals(attribute.getName())) {
                return node.getId();
            } else {
                // Reuses the cached property map when present. On a miss it looks the object up by
                // model id and node id and caches either its JSON props or an empty map, so an
                // unknown object is not queried again on this manager.
                Map<?, ?> props = variableManager.get(CURRENT_MO_PROPS, Map.class)
                        // Ugly lazy-loading mechanism...
                        .orElseGet(() -> {
                            Optional<IModelObject> optMO = modelObjectRepo.findById(new ModelObjectID(node.getModelId(), node.getId()));
                            return optMO.map(mo -> {
                                Map<String, Object> result = Optional.ofNullable(mo.getJsonProps()).orElseGet(Collections::emptyMap);
                                variableManager.put(CURRENT_MO_PROPS, result);
                                return result;
                            }).orElseGet(() -> {
                                variableManager.put(CURRENT_MO_PROPS, Collections.emptyMap());
                                return Collections.<String, Object>emptyMap();
                            });
                        });
                // A missing or null property shows as ""; other values use toString, e.g. an
                // Integer 5 becomes "5".
                return Optional.ofNullable(props.get(attribute.getName())).map(Object::toString).orElse("");
            }
        }
        return "";
    }

    /**
     * Requires both a reference feature and a ModelObjectNode as SELF, since getReferencedElements
     * needs the node's model id and object id.
     */
    private boolean isModelObjectMReference(VariableManager variableManager) {
        return variableManager.get("structuralFeature", MReferenceDTO.class).isPresent()
                && variableManager.get(VariableManager.SELF, ModelObjectNode.class).isPresent();
    }

    /**
     * Read-only list of referenced objects. Item clicks and deletes return Success without doing
     * anything, items are never deletable and the list itself has no icon.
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
                .targetObjectIdProvider(this.semanticTargetIdProvider)
                .build();
    }

    /**
     * The stored outgoing value is untyped, so the casts to List<String> rest on the instanceof
     * checks below.
     */
    @SuppressWarnings("unchecked")
    private List<? extends Object> getReferencedElements(VariableManager variableManager) {
        Optional<ModelObjectNode> optionalObject = variableManager.get(VariableManager.SELF, ModelObjectNode.class);
        Optional<MReferenceDTO> optRef = variableManager.get("structuralFeature", MReferenceDTO.class);
        if (optionalObject.isPresent() && optRef.isPresent()) {
            ModelObjectNode node = optionalObject.get();
            MReferenceDTO ref = optRef.get();
            // The same lazy cache as getValue, keyed by CURRENT_MO_REFS and filled from the
            // object's outgoing references or an empty map.
            Map<String, Object> refs = variableManager.get(CURRENT_MO_REFS, Map.class)
                    // Ugly lazy-loading mechanism...
                    .orElseGet(() -> {
                        Optional<IModelObject> optMO = this.modelObjectRepo.findById(new ModelObjectID(node.getModelId(), node.getId()));
                        return optMO.map(mo -> {
                            Map<String, Object> result = Optional.ofNullable(mo.getOutgoing()).orElseGet(Collections::emptyMap);
                            variableManager.put(CURRENT_MO_REFS, result);
                            return result;
                        }).orElseGet(() -> {
                            variableManager.put(CURRENT_MO_REFS, Collections.emptyMap());
                            return Collections.<String, Object>emptyMap();
                        });
                    });

            // The value under the reference name may be one id string, which is loaded as a
            // one-element id list, or a list of ids. Any other type, or no value, gives an empty
            // list.
            return Optional.ofNullable(refs.get(ref.getName()))
                    .map(idList -> {
                        if (idList instanceof String) {
                            return this.modelObjectRepo.loadModelObjectSummariesByUids(node.getModelId(), List.of((String) idList), false);
                        } else if (idList instanceof List) {
                            List<IModelObject> unsortedList = this.modelObjectRepo.loadModelObjectSummariesByUids(node.getModelId(), (List<String>) idList, false);
                            // Collectors.toMap throws IllegalStateException if two loaded
                            // summaries share a uid.
                            Map<String, IModelObject> modelObjectsByUid = unsortedList.stream()
                                    .collect(Collectors.toMap(mo -> mo.getUid(), mo -> mo));
                            // Rebuilds the result in the stored id order, keeping one entry per
                            // id: for ids [a, b, c] where only a and c load, the result is [a,
                            // placeholder b, c].
                            return ((List<String>) idList).stream().map(uid -> {
                                return Optional.ofNullable(modelObjectsByUid.get(uid))
                                        .orElseGet(() -> {
                                            // The placeholder carries only the uid, so getItemId
                                            // can still derive an id for it.
                                            ModelObject unknownMO = new ModelObject(false);
                                            unknownMO.setUid(uid);
                                            return unknownMO;
                                        });
                            }).toList();
                        } else {
                            return List.of();
                        }
                    })
                    .orElse(List.of());
        }
        return List.of();
    }

    /**
     * Label is the candidate's name, or "" when the candidate is not an IModelObject.
     */
    private String getItemLabel(VariableManager variableManager) {
        return variableManager.get("candidate", IModelObject.class)
                .map(IModelObject::getName)
                .orElse("");
    }

    /**
     * Returns a one-element list with the icon path looked up by the candidate's icon hash and
     * metaclass uid, or an empty list without a candidate.
     */
    private List<String> getItemIconURL(VariableManager variableManager) {
        return variableManager.get("candidate", IModelObject.class)
                .map(mo -> this.iconService.getIconPath(mo.getIconHash(), mo.getMetaclassUid()))
                .map(List::of)
                .orElse(List.of());
    }

    /**
     * Item id combines the candidate's model uid and uid through the shared representation helper,
     * so items line up with other representations of the same object.
     */
    private String getItemId(VariableManager variableManager) {
        return variableManager.get("candidate", IModelObject.class)
                .map(mo -> PerseusRepresentationUtils.toModelObjectRepId(mo.getModelUid(), mo.getUid()))
                .orElse("");
    }

    /**
     * Every list item has the same kind, whatever the candidate.
     */
    private String getItemKind(VariableManager variableManager) {
        return "ModelObject";
    }
}
