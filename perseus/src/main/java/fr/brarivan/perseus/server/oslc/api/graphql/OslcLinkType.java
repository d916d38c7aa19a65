/*
 * Value object for a link type: its URI, display label and optional reverse URI, exposed through
 * IOslcLinkTypeDescriptor. Equality and hashing use all three fields, so two instances with the
 * same URI but different labels are not equal.
 */
package fr.brarivan.perseus.server.oslc.api.graphql;

import fr.brarivan.perseus.server.oslc.api.IOslcLinkTypeDescriptor;

import java.net.URI;
import java.util.Objects;

/**
 * Link type configuration.
 */
public class OslcLinkType implements IOslcLinkTypeDescriptor {

    private URI uri;

    private String label;

    private URI reverseURI;

    /**
     * uri and label must be non-null; reverseURI may be null for a type with no reverse.
     */
    public OslcLinkType(URI uri, String label, URI reverseURI) {
        this.uri = Objects.requireNonNull(uri);
        this.label = Objects.requireNonNull(label);
        this.reverseURI = reverseURI;
    }

    @Override
    public URI getUri() {
        return this.uri;
    }

    public String getLabel() {
        return this.label;
    }

    @Override
    public URI getReverseURI() {
        return this.reverseURI;
    }

    /**
     * Hashes the same three fields that equals compares, keeping the equals and hashCode contract.
     */
    @Override
    public int hashCode() {
        return Objects.hash(this.label, this.reverseURI, this.uri);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match, so a subclass instance never equals a plain OslcLinkType.
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        OslcLinkType other = (OslcLinkType) obj;
        // Objects.equals also treats a null reverseURI on both sides as equal.
        return Objects.equals(this.label, other.label)
                && Objects.equals(this.reverseURI, other.reverseURI)
                && Objects.equals(this.uri, other.uri);
    }

}
