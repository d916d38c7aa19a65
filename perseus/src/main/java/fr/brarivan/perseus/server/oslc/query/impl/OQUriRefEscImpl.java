/*
 * Stores a URI reference's unescaped text. getURI parses it again on every call, and URI.create
 * throws IllegalArgumentException on malformed text.
 */
package fr.brarivan.perseus.server.oslc.query.impl;

import fr.brarivan.oslc.query.where.OQUriRefEsc;

import java.net.URI;

public class OQUriRefEscImpl implements OQUriRefEsc {

	private String rawURI;

	@Override
	public URI getURI() {
		return URI.create(rawURI);
	}

	public String getRawURI() {
		return rawURI;
	}

	@Override
	public void setRawURI(String rawURI) {
		this.rawURI = rawURI;
	}

	@Override
	public String toString() {
		return rawURI;
	}
}
