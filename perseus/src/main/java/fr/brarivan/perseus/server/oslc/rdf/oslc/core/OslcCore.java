/*
 * Holds constants for the OSLC Core namespace: its prefix, the namespace string and its URI,
 * nested groups of type and property URIs, and the occurs enum. Each URI is NS with a local name
 * appended, so a change to NS moves all of them.
 */
package fr.brarivan.perseus.server.oslc.rdf.oslc.core;

import java.net.URI;

/**
 * OSLC Core vocabulary: the types, properties and occurs values used by catalogs, service
 * providers and resource shapes.
 */
public final class OslcCore {

    /**
     * Private, so this constant holder is never instantiated.
     */
    private OslcCore() {
    }

    public static final String PREFIX = "oslc";

    public static final String NS = "http://open-services.net/ns/core#";

    public static final URI NS_URI = URI.create(NS);

    public final class TypesURI {

        private TypesURI() {
        }

        public static final URI RESOURCE_SHAPE = URI.create(NS + "ResourceShape");

        public static final URI SERVICE = URI.create(NS + "Service");

        public static final URI SERVICE_PROVIDER = URI.create(NS + "ServiceProvider");

        public static final URI SERVICE_PROVIDER_CATALOG = URI.create(NS + "ServiceProviderCatalog");

    }

    /**
     * PropsURI.SERVICE_PROVIDER_CATALOG ends in serviceProviderCatalog with a lowercase s, while
     * the TypesURI constant of the same name ends in ServiceProviderCatalog.
     */
    public final class PropsURI {

        private PropsURI() {
        }

        public static final URI SERVICE_PROVIDER_CATALOG = URI.create(NS + "serviceProviderCatalog");

    }

    /**
     * The oslc:occurs values of a resource shape property.
     */
    public enum Occurs {

        ExactlyOne("Exactly-one"),

        ZeroOrOne("Zero-or-one"),

        ZeroOrMany("Zero-or-many"),

        OneOrMany("One-or-many");

        private final URI uri;

        /**
         * The label is appended to NS, e.g. ZeroOrOne gives NS + "Zero-or-one".
         */
        Occurs(String localName) {
            this.uri = URI.create(NS + localName);
        }

        public URI getURI() {
            return this.uri;
        }
    }
}
