/*
 * Stores one enum literal: its text, its int value, and menumUid, the uid of the enum that owns
 * it.
 */
package fr.brarivan.perseus.server.meta.infra.entities;

import fr.brarivan.perseus.server.meta.entities.IMEnumLiteral;
import fr.brarivan.perseus.server.common.infra.entities.AbstractSequenceEntity;

/**
 * A literal of an enum of a metamodel (table menum_literal); the uid comes from the sequence mel_seq.
 */
public class MEnumLiteral extends AbstractSequenceEntity implements IMEnumLiteral {

	private Long uid;
	private long menumUid;
	private String literal;
	/**
	 * value is kept apart from literal, so two literals can share a value or a text unless
	 * something else forbids it.
	 */
	private int value;

	public Long getUid() {
		return uid;
	}

	public void setUid(Long uid) {
		this.uid = uid;
	}

	public long getMenumUid() {
		return menumUid;
	}

	public void setMenumUid(long menumUid) {
		this.menumUid = menumUid;
	}

	public String getLiteral() {
		return literal;
	}

	public void setLiteral(String literal) {
		this.literal = literal;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	/**
	 * getId and setId read and write the uid field, so whatever the superclass sets through setId
	 * is what getUid returns.
	 */
	@Override
	public Long getId() {
		return uid;
	}

	@Override
	public void setId(Long id) {
		this.uid = id;
	}

}
