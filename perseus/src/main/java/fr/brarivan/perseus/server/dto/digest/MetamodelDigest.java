/*
 * Computes a SHA-256 fingerprint of a metamodel by feeding each visited element into one running
 * digest as a tagged byte sequence. PName and RefName prefixes are replaced by the namespace URIs
 * from the mapping given at construction, so references hash by URI rather than by the chosen
 * prefix. Call init first, then the visits, then getHash; the result depends on visit order.
 * Because digest() resets the engine and the hash is cached, init must run again before reuse.
 */
package fr.brarivan.perseus.server.dto.digest;

import fr.brarivan.perseus.server.dto.IMetamodelVisitor;
import fr.brarivan.perseus.server.dto.PName;
import fr.brarivan.perseus.server.dto.RefName;
import fr.brarivan.perseus.server.dto.meta.MAttributeDTO;
import fr.brarivan.perseus.server.dto.meta.MDataTypeDTO;
import fr.brarivan.perseus.server.dto.meta.MEnumDTO;
import fr.brarivan.perseus.server.dto.meta.MEnumLiteralDTO;
import fr.brarivan.perseus.server.dto.meta.MReferenceDTO;
import fr.brarivan.perseus.server.dto.meta.MetaclassDTO;
import fr.brarivan.perseus.server.dto.meta.MetamodelDTO;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Returns a digest to check whether two metamodels are identical, i.e. they have the same URI Namespace and all their
 * metaclasses are identical. Note: two metamodels with the same content but different ordering of elements (in lists,
 * for instance) are considered different.
 */
public class MetamodelDigest implements IMetamodelVisitor {

	public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

	private final Map<String, String> mmMappings;

	/**
	 * Null until init runs, so a visit before init throws NullPointerException.
	 */
	private MessageDigest md;

	/**
	 * Cached hex result that init clears.
	 */
	private String hash;

	public MetamodelDigest(Map<String, String> mmMappings) {
		// The copy means later changes to the caller's map do not affect hashing.
		this.mmMappings = Collections.unmodifiableMap(new HashMap<>(Objects.requireNonNull(mmMappings)));
		final Set<String> mmURIs = new HashSet<>();
		// Each prefix must map to its own non-null URI; {a→U, b→U} throws, and a null value
		// reports "Duplicate NsURI: null".
		for (String mmURI : mmMappings.values()) {
			if (mmURI == null || !mmURIs.add(mmURI)) {
				throw new IllegalArgumentException("Duplicate NsURI: " + mmURI);
			}
		}
	}

	public void init() {
		hash = null;
		try {
			// A fresh instance drops any state left from an earlier pass.
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void visit(MetamodelDTO metamodelDTO) {
		// The metamodel URI goes in without a tag or a delimiter.
		md.update(metamodelDTO.getUri().getBytes(UTF8_CHARSET));
	}

	@Override
	public void visit(MetaclassDTO dto, String name) {
		// Each element starts with a "$" tag naming its kind, so fields of different kinds are set
		// apart in the byte stream.
		update("$Metaclass");
		update(name);
		update(dto.isAbstract());
		update(dto.isInterface());
		// Superclasses are bracketed in list order, so reordering them changes the hash.
		update("$superClasses[");
		for (PName superClass : dto.getSuperClasses()) {
			update(superClass);
		}
		update("]");
	}

	@Override
	public void visit(MDataTypeDTO dto, String name) {
		update("$MDataType");
		md.update(name.getBytes(UTF8_CHARSET));
		update(dto.isSerializable());
	}

	@Override
	public void visit(MEnumDTO dto, String name) {
		update("$MEnum");
		md.update(name.getBytes(UTF8_CHARSET));
		update(dto.isSerializable());
	}

	@Override
	public void visit(MAttributeDTO dto, String name) {
		update("$MAttribute");
		update(name);
		if (dto.getType() == null) {
			throw new IllegalArgumentException("Missing type of attribute " + name);
		}
		update(dto.getType());
		update(dto.isDerived());
		update(dto.isMany());
		update(dto.isOrdered());
		update(dto.isRequired());
		update(dto.isUnique());
		// Bounds go in as hexadecimal text; -1 becomes "ffffffff".
		update(dto.getLowerBound());
		update(dto.getUpperBound());
	}

	@Override
	public void visit(MReferenceDTO dto, String name) {
		update("$MReference");
		update(name);
		if (dto.getType() == null) {
			throw new IllegalArgumentException("Missing type of reference " + name);
		}
		update(dto.getType());
		update(dto.isDerived());
		update(dto.isMany());
		update(dto.isOrdered());
		update(dto.isRequired());
		update(dto.isUnique());
		update(dto.getLowerBound());
		update(dto.getUpperBound());
		update(dto.isContainer());
		update(dto.isContainment());
		// The opposite is optional; braces mark its presence, and without it nothing is written.
		if (dto.getOpposite() != null) {
			update("$opposite{");
			update(dto.getOpposite());
			update("}");
		}
	}

	@Override
	public void visit(MEnumLiteralDTO dto) {
		update("$MEnumLiteral");
		update(dto.getLiteral());
		update(dto.getValue());
	}

	private void update(PName pname) {
		// Every prefix used must be in mmMappings; with {p→U}, "p:Name" writes "{U:Name}", and an
		// unmapped prefix throws.
		if (mmMappings.containsKey(pname.getPrefix())) {
			String mmURI = mmMappings.get(pname.getPrefix());
			update("{" + mmURI + ":" + pname.getName() + "}");
		} else {
			throw new IllegalArgumentException(String.format("Undefined prefix for PName '%s'", pname));
		}
	}

	private void update(RefName refname) {
		if (mmMappings.containsKey(refname.getPrefix())) {
			String mmURI = mmMappings.get(refname.getPrefix());
			update("{" + mmURI + ":" + refname.getMiddleName() + ":" + refname.getName() + "}");
		} else {
			throw new IllegalArgumentException(String.format("Undefined prefix for RefName '%s'", refname));
		}
	}

	private void update(String str) {
		md.update(str.getBytes(UTF8_CHARSET));
	}

	private void update(int val) {
		update(Integer.toHexString(val));
	}

	private void update(boolean bool) {
		if (bool) {
			// One byte per flag, 1 for true and 0 for false.
			md.update((byte) 0x1);
		} else {
			md.update((byte) 0x0);
		}
	}

	public String getHash() {
		// digest() resets md, so caching keeps repeated calls returning the same string.
		if (hash == null) {
			hash = MetamodelDigest.bytesToHex(md.digest());
		}
		return hash;
	}

	/**
	 * Converts bytes to a lowercase hexadecimal string, two digits per byte.
	 */
	private static String bytesToHex(byte[] hash) {
		StringBuilder hexString = new StringBuilder();
		for (int i = 0; i < hash.length; i++) {
			// Masking with 0xff maps negative bytes to 0–255: byte -1 becomes "ff", and 10 becomes
			// "a", padded to "0a".
			String hex = Integer.toHexString(0xff & hash[i]);
			if (hex.length() == 1)
				hexString.append('0');
			hexString.append(hex);
		}
		return hexString.toString();
	}

}
