/*
 * Holds a typed block of content bytes and its SHA-256 digest as lowercase hex, computed once at
 * construction. The hash covers only the bytes, not the type, so the same content under two types
 * gets the same hash.
 */
package fr.brarivan.perseus.server.versioning.infra.entities;

import fr.brarivan.perseus.server.versioning.IState;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

import org.springframework.data.annotation.Immutable;

@Immutable
public class State implements IState {

	private final String hash;

	private final String type;

	private final byte[] data;

	/**
	 * Encodes the text as UTF-8 before hashing; a null data argument throws NullPointerException.
	 */
	public State(String type, String data) {
		this.type = Objects.requireNonNull(type);
		this.data = data.getBytes(StandardCharsets.UTF_8);
		this.hash = bytesToHex(sha256hash(this.data));
	}

	public State(String type, byte[] data) {
		this.type = Objects.requireNonNull(type);
		// Copies the caller's array, so later changes to that array cannot alter the data behind
		// the stored hash.
		this.data = new byte[data.length];
		System.arraycopy(data, 0, this.data, 0, data.length);
		this.hash = bytesToHex(sha256hash(this.data));
	}

	@Override
	public String getHash() {
		return hash;
	}

	@Override
	public String getType() {
		return type;
	}

	public InputStream getDataAsStream() {
		return new ByteArrayInputStream(data);
	}

	@Override
	public void writeData(OutputStream out) throws IOException {
		out.write(data);
	}

	/**
	 * Turns each byte into two hex digits. 0xff & b maps a negative byte such as -1 to 255, which
	 * gives "ff", and a one-digit result such as 10, which gives "a", is padded to "0a". A 32-byte
	 * SHA-256 digest therefore yields 64 characters.
	 */
	public static String bytesToHex(byte[] hash) {
		StringBuilder hex = new StringBuilder();

		for (int i = 0; i < hash.length; i++) {
			String hs = Integer.toHexString(0xff & hash[i]);
			if (hs.length() == 1) {
				hex.append('0');
			}
			hex.append(hs);
		}

		return hex.toString();
	}

	private byte[] sha256hash(byte[] bytes) {
		try {
			final MessageDigest md = MessageDigest.getInstance("SHA-256");
			return md.digest(bytes);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("Could not instantiate SHA-256 MessageDigest.", e);
		}
	}

}
