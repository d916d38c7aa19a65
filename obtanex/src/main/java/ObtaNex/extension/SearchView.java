/*
 * Form component subtype with no added state; its constructor only passes its arguments to
 * FormComponent.
 */
package ObtaNex.extension;

import ObtaNex.core.ViewElement;

import java.util.List;

 public class SearchView extends FormComponent {

 public SearchView(String id, String name, int interId, ViewElement parentElement,
 List<ViewElement> childElements) {super(id, name, interId, parentElement,childElements); }
 }
