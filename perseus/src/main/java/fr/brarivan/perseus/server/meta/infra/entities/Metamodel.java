/*
 * Records one stored metamodel version: name, namespace URI and prefix, content hash, creation
 * instant, and a string-to-string mappings map. The map is created lazily on the first getMappings
 * call, and getId and setId read and write the same uid field as getUid and setUid.
 */
package fr.brarivan.perseus.server.meta.infra.entities;

import fr.brarivan.perseus.server.meta.entities.IMetamodel;
import fr.brarivan.perseus.server.common.infra.entities.AbstractSequenceEntity;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A registered version of a metamodel (table metamodel), identified by its namespace URI and content hash; the uid
 * comes from the sequence mm_seq.
 */
public class Metamodel extends AbstractSequenceEntity implements IMetamodel {

	private Long uid;
	private String name;
	private String nsUri;
	private String nsPrefix;
	private String hash;
	private Instant createdOn;
	/**
	 * May be null until read or set; getMappings never returns null, even after setMappings(null).
	 */
	private Map<String, String> mappings;

	public Long getUid() {
		return uid;
	}

	public void setUid(Long uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNsUri() {
		return nsUri;
	}

	public void setNsUri(String nsUri) {
		this.nsUri = nsUri;
	}

	public String getNsPrefix() {
		return nsPrefix;
	}

	public void setNsPrefix(String nsPrefix) {
		this.nsPrefix = nsPrefix;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public Instant getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(Instant createdOn) {
		this.createdOn = createdOn;
	}

	public Map<String, String> getMappings() {
		// A LinkedHashMap keeps entries in insertion order; the stored map itself is returned, so
		// entries put into it change this entity.
		if (this.mappings == null) {
			this.mappings = new LinkedHashMap<>();
		}
		return mappings;
	}

	public void setMappings(Map<String, String> mappings) {
		this.mappings = mappings;
	}

	@Override
	public Long getId() {
		return uid;
	}

	@Override
	public void setId(Long id) {
		this.uid = id;
	}

}
