/*
 * Metaclass classifier holding abstract and interface flags, structural features keyed by string
 * and a list of superclass names. Both collections are created empty on first read. accept visits
 * the metaclass first, then each feature in sorted key order, passing that key along. This makes
 * the visit order independent of how the map was filled. A static placeholder instance stands in
 * where a metaclass is unknown.
 */
package fr.brarivan.perseus.server.dto.meta;

import fr.brarivan.perseus.server.dto.IMetamodelVisitor;
import fr.brarivan.perseus.server.dto.PName;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MetaclassDTO extends AbstractMClassifierDTO {

	/**
	 * Every call to unknown() returns this same object, so a change made through its setters is
	 * seen by all callers.
	 */
	private static final MetaclassDTO UNKNOWN_MC = new MetaclassDTO();

	static {
		UNKNOWN_MC.setName("Unknown");
		UNKNOWN_MC.setDescription("Unknown Meta-class");
		UNKNOWN_MC.setUid(-1L);
		UNKNOWN_MC.setMetamodelUid(-1L);
		// getURI() resolves "#Unknown" against this base, giving the base URI with the fragment
		// Unknown.
		UNKNOWN_MC.setMetamodelURI(URI.create("http://www.vendor.example/perseus/unknown"));
	}

	private boolean isAbstract;
	private boolean isInterface;
	private Map<String, AbstractMStructuralFeatureDTO> structuralFeatures;
	private List<PName> superClasses;

	public boolean isAbstract() {
		return this.isAbstract;
	}

	public void setAbstract(boolean isAbstract) {
		this.isAbstract = isAbstract;
	}

	public boolean isInterface() {
		return this.isInterface;
	}

	public void setInterface(boolean isInterface) {
		this.isInterface = isInterface;
	}

	public Map<String, AbstractMStructuralFeatureDTO> getStructuralFeatures() {
		if (this.structuralFeatures == null) {
			this.structuralFeatures = new LinkedHashMap<>();
		}
		return this.structuralFeatures;
	}

	public void setStructuralFeatures(Map<String, AbstractMStructuralFeatureDTO> structuralFeatures) {
		this.structuralFeatures = structuralFeatures;
	}

	public List<PName> getSuperClasses() {
		if (this.superClasses == null) {
			this.superClasses = new ArrayList<>();
		}
		return superClasses;
	}

	public void setSuperClasses(List<PName> superClasses) {
		this.superClasses = superClasses;
	}

	@Override
	public void accept(IMetamodelVisitor visitor, String key) {
		visitor.visit(this, key);
		// The keys are copied into a new list, so sorting them leaves the map's own order
		// untouched.
		final List<String> strFKeys = new ArrayList<>(this.getStructuralFeatures().keySet());
		
		// Features are visited in key order
		strFKeys.sort(Comparator.naturalOrder());
		
		for(String strFKey : strFKeys) {
			// The key is looked up again for each feature, so every key must map to a non-null
			// feature.
			this.getStructuralFeatures().get(strFKey).accept(visitor, strFKey);
		}
	}

	/**
	 * Returns the shared placeholder with uid -1 and metamodel uid -1, not a new object.
	 */
	public static MetaclassDTO unknown() {
		return UNKNOWN_MC;
	}

}
