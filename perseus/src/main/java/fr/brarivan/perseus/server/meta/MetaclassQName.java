/*
 * Holds a metaclass qualified name as a namespace URI plus a class name, printed as "nsUri#name"
 * and parsed back by forString. Each is* predicate checks the name against a fixed list and also
 * requires the namespace to start with the representations prefix, so a class with the same name
 * in another namespace never matches. The constructor rejects null for both parts.
 */
package fr.brarivan.perseus.server.meta;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.net.URI;
import java.util.List;
import java.util.Objects;

public record MetaclassQName(String name, String nsUri) {

	/**
	 * @throws NullPointerException
	 *             when <code>name</code> or <code>nsUri</code> is <code>null</code>.
	 */
	public MetaclassQName(String name, String nsUri) {
		this.name = Objects.requireNonNull(name);
		this.nsUri = Objects.requireNonNull(nsUri);
	}

	@JsonIgnore
	public boolean isView() {
		return List.of("View", "DView").contains(name)
				&& nsUri.startsWith("http://www.brarivan.fr/perseus/server/representations");
	}

	@JsonIgnore
	public boolean isRepresentationDescriptor() {
		return List.of("RepresentationDescriptor", "DRepresentationDescriptor").contains(name)
				&& nsUri.startsWith("http://www.brarivan.fr/perseus/server/representations");
	}

	@JsonIgnore
	public boolean isRepresentation() {
		// Diagram names are a subset of this list, so isDiagram being true implies
		// isRepresentation is true.
		return List.of("Diagram", "DDiagram", "Table", "DTable", "Tree", "DTree").contains(name)
				&& nsUri.startsWith("http://www.brarivan.fr/perseus/server/representations");
	}

	@JsonIgnore
	public boolean isDiagram() {
		return List.of("Diagram", "DDiagram").contains(name)
				&& nsUri.startsWith("http://www.brarivan.fr/perseus/server/representations");
	}

	@JsonIgnore
	public boolean isAnalysis() {
		return List.of("Analysis", "DAnalysis").contains(name)
				&& nsUri.startsWith("http://www.brarivan.fr/perseus/server/representations");
	}

	@JsonIgnore
	public URI getUri() {
		return URI.create(toString());
	}

	@Override
	public String toString() {
		return String.format("%s#%s", nsUri, name);
	}

	/**
	 *
	 * @param qname a non {@code null} String
	 * @return a {@link MetaclassQName}
	 * @throws IllegalArgumentException when <code>qname</code> has not the package uri and class name separated by a '#'
	 */
	public static MetaclassQName forString(String qname) {
		final int indexOfFragment = qname.indexOf('#');
		// Splits at the first '#'. "ns#A#B" gives nsUri "ns" and name "A#B". "ns#" and a string
		// with no '#' throw. "#A" passes with an empty nsUri.
		if (indexOfFragment >= 0 && indexOfFragment < qname.length() - 1) {
			return new MetaclassQName(qname.substring(indexOfFragment + 1), qname.substring(0, indexOfFragment));
		}
		throw new IllegalArgumentException();
	}

}
