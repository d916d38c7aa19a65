/*
 * An immutable three-part name "prefix:middle:name". The first two parts rebuild a classifier
 * PName, and the third is a further name. It is serialized through toString and parsed back by
 * RefNameDeserializer, or it can be built from parts or from a PName plus a name.
 */
package fr.brarivan.perseus.server.dto;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import java.io.Serializable;
import java.util.Objects;

/**
 * Reference prefixed name; with the format PrexfixName:PrefixedName:Name
 */
@JsonSerialize(using = ToStringSerializer.class)
@JsonDeserialize(using = RefNameDeserializer.class)
public final class RefName implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String first;

	private final String second;

	private final String third;

	private RefName(String refName) {
		final int idx1 = refName.indexOf(':');
		// idx1 must leave room for at least "x:y" after it: "a:b:c" has length 5, so the largest
		// allowed idx1 is 5 - 4 = 1, and an empty first part (idx1 0) or a missing colon (-1) is
		// rejected.
		if(idx1 < 1 || idx1 > refName.length()-4) {
			throw new IllegalArgumentException();
		}
		// Searching from idx1 + 2 forces a middle part of at least one character; only the second
		// colon splits, so "a:b:c:d" gives third part "c:d".
		final int idx2 = refName.indexOf(':', idx1 + 2);
		// A negative idx2 means there is no second colon; idx2 at the last index would leave the
		// third part empty.
		if(idx2 < 0 || idx2 > refName.length() - 2) {
			throw new IllegalArgumentException();
		}
		this.first = refName.substring(0, idx1);
		this.second = refName.substring(idx1 + 1, idx2);
		this.third = refName.substring(idx2 + 1);
	}

	/**
	 * The parts are checked only for null and emptiness; colons inside them are not rejected.
	 */
	private RefName(String first, String second, String third) {
		if(first == null || second == null || third == null) {
			throw new IllegalArgumentException();
		}
		if(first.isEmpty() || second.isEmpty() || third.isEmpty()) {
			throw new IllegalArgumentException();
		}
		this.first = first;
		this.second = second;
		this.third = third;
	}

	public static RefName of(String refName) {
		return new RefName(refName);
	}

	public static RefName of(PName classifierName, String third) {
		return new RefName(classifierName.getPrefix(), classifierName.getName(), third);
	}

	public static RefName of(String first, String second, String third) {
		return new RefName(first, second, third);
	}

	/**
	 * Rebuilds the classifier name from the first two parts, the reverse of of(PName, String).
	 */
	public PName getClassifierPName() {
		return PName.of(this.first, this.second);
	}

	public String getPrefix() {
		return this.first;
	}

	public String getMiddleName() {
		return this.second;
	}

	public String getName() {
		return this.third;
	}

	@Override
	public int hashCode() {
		// Equality compares the three parts, so a value parsed from "a:b:c" equals of("a", "b",
		// "c").
		return Objects.hash(this.first, this.second, this.third);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final RefName other = (RefName) obj;
		return Objects.equals(this.first, other.first) && Objects.equals(this.second, other.second)
				&& Objects.equals(this.third, other.third);
	}

	@Override
	public String toString() {
		return this.first + ":" + this.second + ":" + this.third;
	}

}
