/*
 * Holds the fixed term identifiers of the OSLC configuration vocabulary, each built by appending a
 * local name to NS. Types and TypesURI list the class terms, and Props and PropsURI list the
 * property terms, once as strings and once as java.net.URI objects. Each wrapper class picks the
 * form its helper expects: Selections passes TypesURI.SELECTIONS to its superclass constructor but
 * Props.SELECTS to the property helpers, and Stream passes Types.STREAM to addRdfType. Each URI
 * entry repeats its local name as a literal instead of reusing the string constant, so a term
 * added or renamed in one list must be changed in its twin by hand.
 */
package fr.brarivan.perseus.server.oslc.rdf.oslc.config;

import java.net.URI;

/**
 * A constant holder only; its static fields are set once at class initialization and never change.
 */
public final class OslcConfig {

    /**
     * Private so the holder cannot be instantiated from outside.
     */
    private OslcConfig() {
    }

    /**
     * Prefix label paired with the namespace below.
     */
    public static final String PREFIX = "oslc_config";

    public static final String NS = "http://open-services.net/ns/config#";

    /**
     * The same namespace as a URI. URI.create throws IllegalArgumentException on a malformed
     * string, and that would surface as a class initialization failure.
     */
    public static final URI NS_URI = URI.create(NS);

    /**
     * Class terms as strings, for helpers that take a String, such as addRdfType and the
     * getTypeURI methods.
     */
    public final class Types {

        private Types() {
        }

        public static final String ACTIVITY = NS + "Activity";

        public static final String BASELINE = NS + "Baseline";

        public static final String CHANGE_SET = NS + "ChangeSet";

        public static final String CHANGE_SET_SELECTIONS = NS + "ChangeSetSelections";

        public static final String COMPONENT = NS + "Component";

        public static final String CONFIGURATION = NS + "Configuration";

        public static final String CONFIGURATION_SETTINGS = NS + "ConfigurationSettings";

        public static final String CONTRIBUTION = NS + "Contribution";

        public static final String PERSONAL_CONFIGURATION = NS + "PersonalConfiguration";

        public static final String REMOVE_ALL = NS + "RemoveAll";

        public static final String REMOVALS = NS + "Removals";

        public static final String SELECTIONS = NS + "Selections";

        public static final String STREAM = NS + "Stream";

        public static final String UNBOUND_SELECTIONS = NS + "UnboundSelections";

        public static final String VERSION_RESOURCE = NS + "VersionResource";

    }

    /**
     * The same class terms as Types, as URI objects for superclass constructors that take the type
     * as a URI.
     */
    public final class TypesURI {

        private TypesURI() {
        }

        public static final URI ACTIVITY = URI.create(NS + "Activity");

        public static final URI BASELINE = URI.create(NS + "Baseline");

        public static final URI CHANGE_SET = URI.create(NS + "ChangeSet");

        public static final URI CHANGE_SET_SELECTIONS = URI.create(NS + "ChangeSetSelections");

        public static final URI COMPONENT = URI.create(NS + "Component");

        public static final URI CONFIGURATION = URI.create(NS + "Configuration");

        public static final URI CONFIGURATION_SETTINGS = URI.create(NS + "ConfigurationSettings");

        public static final URI CONTRIBUTION = URI.create(NS + "Contribution");

        public static final URI PERSONAL_CONFIGURATION = URI.create(NS + "PersonalConfiguration");

        public static final URI REMOVE_ALL = URI.create(NS + "RemoveAll");

        public static final URI REMOVALS = URI.create(NS + "Removals");

        public static final URI SELECTIONS = URI.create(NS + "Selections");

        public static final URI STREAM = URI.create(NS + "Stream");

        public static final URI UNBOUND_SELECTIONS = URI.create(NS + "UnboundSelections");

        public static final URI VERSION_RESOURCE = URI.create(NS + "VersionResource");

    }

    /**
     * Property terms as strings, the form the AbstractRdfWrapper property helpers receive in the
     * wrappers here.
     */
    public final class Props {

        public static final String ACCEPTS = NS + "accepts";

        public static final String ACCEPTED_BY = NS + "acceptedBy";

        public static final String BASELINE_OF_STREAM = NS + "baselineOfStream";

        public static final String BASELINES = NS + "baselines";

        public static final String BRANCH = NS + "branch";

        public static final String COMMITTED = NS + "committed";

        public static final String COMMITTER = NS + "committer";

        public static final String COMPONENT = NS + "component";

        public static final String CONFIGURATION = NS + "configuration";

        public static final String CONFIGURATIONS = NS + "configurations";

        public static final String CONFIGURATION_SETTINGS = NS + "configurationSettings";

        public static final String CONTRIBUTION = NS + "contribution";

        public static final String CONTRIBUTION_ORDER = NS + "contributionOrder";

        public static final String OVERRIDES = NS + "overrides";

        public static final String PREVIOUS_BASELINE = NS + "previousBaseline";

        public static final String PROGRESS_MESSAGE = NS + "progressMessage";

        public static final String RELEASE = NS + "release";

        public static final String SELECTIONS = NS + "selections";

        public static final String SELECTS = NS + "selects";

        public static final String STREAMS = NS + "streams";

        public static final String VERSION_ID = NS + "versionId";

    }

    /**
     * Property terms as URI objects, mirroring Props with identical local names.
     */
    public final class PropsURI {

        public static final URI ACCEPTS = URI.create(NS + "accepts");

        public static final URI ACCEPTED_BY = URI.create(NS + "acceptedBy");

        public static final URI BASELINE_OF_STREAM = URI.create(NS + "baselineOfStream");

        public static final URI BASELINES = URI.create(NS + "baselines");

        public static final URI BRANCH = URI.create(NS + "branch");

        public static final URI COMMITTED = URI.create(NS + "committed");

        public static final URI COMMITTER = URI.create(NS + "committer");

        public static final URI COMPONENT = URI.create(NS + "component");

        public static final URI CONFIGURATION = URI.create(NS + "configuration");

        public static final URI CONFIGURATIONS = URI.create(NS + "configurations");

        public static final URI CONFIGURATION_SETTINGS = URI.create(NS + "configurationSettings");

        public static final URI CONTRIBUTION = URI.create(NS + "contribution");

        public static final URI CONTRIBUTION_ORDER = URI.create(NS + "contributionOrder");

        public static final URI OVERRIDES = URI.create(NS + "overrides");

        public static final URI PREVIOUS_BASELINE = URI.create(NS + "previousBaseline");

        public static final URI PROGRESS_MESSAGE = URI.create(NS + "progressMessage");

        public static final URI RELEASE = URI.create(NS + "release");

        public static final URI SELECTIONS = URI.create(NS + "selections");

        public static final URI SELECTS = URI.create(NS + "selects");

        public static final URI STREAMS = URI.create(NS + "streams");

        public static final URI VERSION_ID = URI.create(NS + "versionId");

    }

}
