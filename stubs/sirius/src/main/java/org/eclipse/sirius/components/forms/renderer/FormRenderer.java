// Stand-in: a plain evaluation of a form description, written from this project's calls; no renderer is rebuilt here.
package org.eclipse.sirius.components.forms.renderer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.forms.description.AbstractControlDescription;
import org.eclipse.sirius.components.forms.description.CheckboxDescription;
import org.eclipse.sirius.components.forms.description.ForDescription;
import org.eclipse.sirius.components.forms.description.FormDescription;
import org.eclipse.sirius.components.forms.description.GroupDescription;
import org.eclipse.sirius.components.forms.description.IfDescription;
import org.eclipse.sirius.components.forms.description.ListDescription;
import org.eclipse.sirius.components.forms.description.PageDescription;
import org.eclipse.sirius.components.forms.description.RadioDescription;
import org.eclipse.sirius.components.forms.description.TextfieldDescription;
import org.eclipse.sirius.components.representations.VariableManager;

/**
 * Evaluates a form description for the selected objects: the form's "self" is the list of them, and its pages are
 * evaluated for each one. A page or group is repeated for each of its semantic elements (then "self"); an If shows its
 * controls when its predicate holds, a For repeats them with each object of its iterable in its iterator variable. The
 * options of a radio and the items of a list are in the "candidate" variable while they are evaluated.
 */
public final class FormRenderer {

    private static final String CANDIDATE = "candidate";

    private FormRenderer() {
    }

    /** A form: its label and pages. */
    public record FormView(String label, List<FormPage> pages) {
    }

    public record FormPage(String id, String label, List<FormGroup> groups) {
    }

    public record FormGroup(String id, String label, List<FormWidget> widgets) {
    }

    /** A widget: its kind (Textfield, Checkbox, Radio or List), its value, and the options or items it shows. */
    public record FormWidget(String kind, String id, String label, String value, List<FormWidgetItem> items) {
    }

    public record FormWidgetItem(String id, String label, String kind, boolean selected) {
    }

    public static FormView render(FormDescription description, IEditingContext editingContext, List<Object> objects) {
        VariableManager variableManager = new VariableManager();
        variableManager.put(IEditingContext.EDITING_CONTEXT, editingContext);
        variableManager.put(VariableManager.SELF, objects);
        List<FormPage> pages = new ArrayList<>();
        for (Object object : objects) {
            VariableManager objectVariableManager = variableManager.createChild();
            objectVariableManager.put(VariableManager.SELF, object);
            for (PageDescription page : description.pageDescriptions()) {
                for (VariableManager pageVariableManager : each(objectVariableManager, page.semanticElementsProvider())) {
                    List<FormGroup> groups = new ArrayList<>();
                    for (GroupDescription group : page.groupDescriptions()) {
                        for (VariableManager groupVariableManager : each(pageVariableManager, group.semanticElementsProvider())) {
                            groups.add(new FormGroup(group.idProvider().apply(groupVariableManager), group.labelProvider().apply(groupVariableManager),
                                    widgets(group.controlDescriptions(), groupVariableManager)));
                        }
                    }
                    pages.add(new FormPage(page.idProvider().apply(pageVariableManager), page.labelProvider().apply(pageVariableManager), groups));
                }
            }
        }
        return new FormView(description.labelProvider().apply(variableManager), pages);
    }

    /** A child of the manager for each semantic element, as "self"; the provider may add variables to the manager first. */
    private static List<VariableManager> each(VariableManager parent, Function<VariableManager, List<?>> semanticElementsProvider) {
        VariableManager variableManager = parent.createChild();
        return semanticElementsProvider.apply(variableManager).stream().map(element -> with(variableManager, VariableManager.SELF, element)).toList();
    }

    private static VariableManager with(VariableManager parent, String name, Object value) {
        VariableManager child = parent.createChild();
        child.put(name, value);
        return child;
    }

    private static List<FormWidget> widgets(List<AbstractControlDescription> controls, VariableManager variableManager) {
        List<FormWidget> widgets = new ArrayList<>();
        for (AbstractControlDescription control : controls) {
            if (control instanceof IfDescription ifDescription) {
                if (Boolean.TRUE.equals(ifDescription.predicate().apply(variableManager))) {
                    widgets.addAll(widgets(ifDescription.controlDescriptions(), variableManager));
                }
            } else if (control instanceof ForDescription forDescription) {
                for (Object object : forDescription.iterableProvider().apply(variableManager)) {
                    widgets.addAll(widgets(forDescription.controlDescriptions(), with(variableManager, forDescription.iterator(), object)));
                }
            } else if (control instanceof TextfieldDescription textfield) {
                widgets.add(new FormWidget("Textfield", textfield.idProvider().apply(variableManager), textfield.labelProvider().apply(variableManager),
                        textfield.valueProvider().apply(variableManager), List.of()));
            } else if (control instanceof CheckboxDescription checkbox) {
                widgets.add(new FormWidget("Checkbox", checkbox.idProvider().apply(variableManager), checkbox.labelProvider().apply(variableManager),
                        String.valueOf(checkbox.valueProvider().test(variableManager)), List.of()));
            } else if (control instanceof RadioDescription radio) {
                List<FormWidgetItem> options = items(radio.optionsProvider().apply(variableManager), variableManager, radio.optionIdProvider(), radio.optionLabelProvider(),
                        candidate -> null, radio.optionSelectedProvider());
                String value = options.stream().filter(FormWidgetItem::selected).map(FormWidgetItem::id).findFirst().orElse(null);
                widgets.add(new FormWidget("Radio", radio.idProvider().apply(variableManager), radio.labelProvider().apply(variableManager), value, options));
            } else if (control instanceof ListDescription list) {
                widgets.add(new FormWidget("List", list.idProvider().apply(variableManager), list.labelProvider().apply(variableManager), null,
                        items(list.itemsProvider().apply(variableManager), variableManager, list.itemIdProvider(), list.itemLabelProvider(), list.itemKindProvider(), candidate -> false)));
            }
        }
        return widgets;
    }

    private static List<FormWidgetItem> items(List<?> candidates, VariableManager variableManager, Function<VariableManager, String> idProvider,
            Function<VariableManager, String> labelProvider, Function<VariableManager, String> kindProvider, Predicate<VariableManager> selectedProvider) {
        return candidates.stream().map(candidate -> with(variableManager, CANDIDATE, candidate))
                .map(candidate -> new FormWidgetItem(idProvider.apply(candidate), labelProvider.apply(candidate), kindProvider.apply(candidate), selectedProvider.test(candidate)))
                .toList();
    }
}
