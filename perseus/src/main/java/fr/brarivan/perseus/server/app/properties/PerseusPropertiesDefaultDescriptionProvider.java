/*
 * Provides the default properties form: one page holding the model object group built by
 * ModelObjectGroupDescriptionProvider. The form label comes from the first element when self is a
 * list, with a localized default otherwise. The page id and label come from self's identity and
 * its truncated styled label, with a random UUID and another localized message as fallbacks.
 * @Primary makes Spring inject this bean ahead of other IPropertiesDefaultDescriptionProvider
 * beans.
 */
package fr.brarivan.perseus.server.app.properties;

import fr.brarivan.perseus.server.common.LabelUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import org.eclipse.sirius.components.collaborative.forms.api.IPropertiesDefaultDescriptionProvider;
import org.eclipse.sirius.components.core.api.IIdentityService;
import org.eclipse.sirius.components.core.api.ILabelService;
import org.eclipse.sirius.components.core.api.labels.StyledString;
import org.eclipse.sirius.components.forms.description.FormDescription;
import org.eclipse.sirius.components.forms.description.GroupDescription;
import org.eclipse.sirius.components.forms.description.PageDescription;
import org.eclipse.sirius.components.representations.GetOrCreateRandomIdProvider;
import org.eclipse.sirius.components.representations.VariableManager;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Service;

@Service
@Primary
public class PerseusPropertiesDefaultDescriptionProvider implements IPropertiesDefaultDescriptionProvider {

	private final IIdentityService identityService;
	private final ILabelService labelService;
	private final MessageSourceAccessor modelAppMessageSourceAccessor;
	private final ModelObjectGroupDescriptionProvider modelObjectGroupDescriptionProvider;

	public PerseusPropertiesDefaultDescriptionProvider(IIdentityService identityService, ILabelService labelService,
			@Qualifier("modelAppMessageSourceAccessor") MessageSourceAccessor msgAccessor,
			ModelObjectGroupDescriptionProvider modelObjectGroupDescriptionProvider) {
		this.identityService = Objects.requireNonNull(identityService);
		this.labelService = Objects.requireNonNull(labelService);
		this.modelAppMessageSourceAccessor = Objects.requireNonNull(msgAccessor);
		this.modelObjectGroupDescriptionProvider = Objects.requireNonNull(modelObjectGroupDescriptionProvider);
	}

	@Override
	public FormDescription getFormDescription() {
		var groupDescriptions = new ArrayList<GroupDescription>();
		groupDescriptions.add(modelObjectGroupDescriptionProvider.getModelObjectGroupDescription());

		var pageDescriptions = new ArrayList<PageDescription>();

		PageDescription firstPageDescription = getPageDescription(groupDescriptions);
		pageDescriptions.add(firstPageDescription);

		// Reads the raw variable map so it can test whether self is a List; e.g. self = [objA,
		// objB] gives objA's styled label, while a non-list self or an empty list gives the
		// props.form.label message.
		Function<VariableManager, String> labelProvider = variableManager -> Optional
				.ofNullable(variableManager.getVariables().get(VariableManager.SELF)).filter(self -> self instanceof List)
				.map(self -> (List<?>) self).flatMap(self -> self.stream().findFirst())
				.map(labelService::getStyledLabel).map(StyledString::toString)
				.orElseGet(() -> this.modelAppMessageSourceAccessor.getMessage("props.form.label"));
		// The form itself cannot be created and has no icons; its target id is self's identity id,
		// or null without self.
		return FormDescription.newFormDescription("perseus_form_description").label("Perseus Form Description")
				.idProvider(new GetOrCreateRandomIdProvider())
				.labelProvider(labelProvider)
				.targetObjectIdProvider(variableManager -> variableManager.get(VariableManager.SELF, Object.class)
						.map(identityService::getId).orElse(null))
				.canCreatePredicate(variableManager -> false).pageDescriptions(pageDescriptions)
				.iconURLsProvider(variableManager -> List.of()).build();
	}

	private PageDescription getPageDescription(List<GroupDescription> groupDescriptions) {
		// Without a self variable each call makes a fresh random UUID, so the page id is then not
		// stable between renders.
		Function<VariableManager, String> idProvider = variableManager -> variableManager.get(VariableManager.SELF, Object.class)
				.map(identityService::getId).orElseGet(() -> UUID.randomUUID().toString());

		// Long styled labels are shortened with LabelUtil before display.
		Function<VariableManager, String> labelProvider = variableManager -> variableManager
				.get(VariableManager.SELF, Object.class).map(labelService::getStyledLabel)
				.map(StyledString::toString).map(LabelUtil::getTruncatedLabel)
				.orElseGet(() -> this.modelAppMessageSourceAccessor.getMessage("props.page.label"));

		// The page's only semantic element is self, read from the raw map, so the list holds null
		// when self is unset.
		return PageDescription.newPageDescription("firstPageId").idProvider(idProvider).labelProvider(labelProvider)
				.semanticElementsProvider(
						variableManager -> Collections.singletonList(variableManager.getVariables().get(VariableManager.SELF)))
				.groupDescriptions(groupDescriptions).canCreatePredicate(variableManager -> true).build();
	}
}
