/*
 * Holds link changes grouped by UpdateKind, plus a string-to-string nsUriPrefixes map. Each getter
 * creates an empty map on first read, so callers can add entries without null checks. Setters
 * replace the map outright, null included.
 */
package fr.brarivan.perseus.server.dto.oslc;

import fr.brarivan.perseus.server.dto.model.UpdateKind;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ModelLinkChangesetDTO {
	
	private Map<String, String> nsUriPrefixes;
	
	private EnumMap<UpdateKind, List<ModelLinkDTO>> changes;

	public Map<String, String> getNsUriPrefixes() {
		if (nsUriPrefixes == null) {
			// LinkedHashMap keeps entries in insertion order.
			nsUriPrefixes = new LinkedHashMap<>();
		}
		return nsUriPrefixes;
	}

	public void setNsUriPrefixes(Map<String, String> nsUriPrefixes) {
		this.nsUriPrefixes = nsUriPrefixes;
	}

	public EnumMap<UpdateKind, List<ModelLinkDTO>> getChanges() {
		if (changes == null) {
			// An EnumMap iterates its keys in UpdateKind declaration order.
			changes = new EnumMap<>(UpdateKind.class);
		}
		return changes;
	}

	public void setChanges(EnumMap<UpdateKind, List<ModelLinkDTO>> changes) {
		this.changes = changes;
	}

}
