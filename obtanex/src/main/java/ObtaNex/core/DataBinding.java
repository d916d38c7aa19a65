/*
 * A view component part that refers to a domain concept in two forms: a text form and a
 * DomainConcept object, each with its own accessors.
 */
package ObtaNex.core;

import java.util.List;

public class DataBinding extends ViewComponentPart{
	/**
	 * Both constructors leave this null; only setConcept fills it, and nothing here keeps it in
	 * step with conceptStr.
	 */
	private DomainConcept concept = null;
	private String conceptStr = null;

	public DataBinding(String id, String name, int interId, ViewElement parentElement,
			List<ViewElement> childElements) {
		super(id, name, interId, parentElement, childElements);
	}

	public DataBinding(String id, String name, int interId, String conceptStr, ViewElement parentElement, List<ViewElement> childElements) {
		super(id, name, interId, parentElement, childElements);
		this.conceptStr = conceptStr;
	}

	public DomainConcept getConcept() {
		return concept;
	}

	public void setConcept(DomainConcept concept) {
		this.concept = concept;
	}

	public String getConceptStr() {
		return conceptStr;
	}

	public void setConceptStr(String conceptStr) {
		this.conceptStr = conceptStr;
	}
	
}
