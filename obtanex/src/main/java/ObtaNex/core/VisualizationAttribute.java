/*
 * A view component part that refers to the feature it displays in two separate ways: as a
 * DomainFeature object or as a string. The two are stored independently. Neither constructor sets
 * the DomainFeature, so it stays null until setFeature is called, and only the six-argument
 * constructor fills featureStr.
 */
package ObtaNex.core;

import java.util.List;

//atrributes displayed in structed component like ListComponent
public class VisualizationAttribute extends ViewComponentPart {

	private DomainFeature feature = null;// original domainFeature to be
											// displayed
	private String featureStr = null;

	public VisualizationAttribute(String id, String name, int interId, ViewElement parentElement,
			List<ViewElement> childElements) {
		super(id, name, interId, parentElement, childElements);
	}

	public VisualizationAttribute(String id, String name, int interId, String featureStr, ViewElement parentElement,
			List<ViewElement> childElements) {
		super(id, name, interId, parentElement, childElements);
		this.featureStr = featureStr;
	}

	public DomainFeature getFeature() {
		return feature;
	}

	public void setFeature(DomainFeature feature) {
		this.feature = feature;
	}

	public String getFeatureStr() {
		return featureStr;
	}

	public void setFeatureStr(String featureStr) {
		this.featureStr = featureStr;
	}
}
