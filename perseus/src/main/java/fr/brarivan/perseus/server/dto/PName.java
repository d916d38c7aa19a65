/*
 * An immutable "prefix:name" value that is checked once, when it is built. Jackson writes it as
 * its plain string through toString and reads it back through PNameDeserializer.
 */
package fr.brarivan.perseus.server.dto;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import java.io.Serializable;
import java.util.Objects;

/**
 * Prefixed name
 */
@JsonSerialize(using = ToStringSerializer.class)
@JsonDeserialize(using = PNameDeserializer.class)
public final class PName implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String pName;

	private final int idx;

	private PName(String pName) {
		this.pName = pName;
		// Only the first colon splits the value, so later colons belong to the name: "a:b:c" gives
		// prefix "a" and name "b:c".
		this.idx = pName.indexOf(':');
		// Rejects a missing colon (-1), an empty prefix (colon at 0) and an empty name (colon as
		// the last character).
		if(idx <= 0 || idx >= pName.length()-1) {
			throw new IllegalArgumentException();
		}
	}

	public static PName of(String pName) {
		return new PName(pName);
	}

	/**
	 * The parts are joined without being checked, so a colon in the prefix moves the split:
	 * of("a:b", "c") has prefix "a" and name "b:c".
	 */
	public static PName of(String prefix, String name) {
		return new PName(prefix + ":" + name);
	}

	public String getPrefix() {
		return this.pName.substring(0, this.idx);
	}

	public String getName() {
		return this.pName.substring(this.idx + 1);
	}

	@Override
	public int hashCode() {
		// Equality and hash use only the full string, since idx is derived from it.
		return Objects.hash(this.pName);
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
		final PName other = (PName) obj;
		return Objects.equals(this.pName, other.pName);
	}

	@Override
	public String toString() {
		return this.pName;
	}

}
