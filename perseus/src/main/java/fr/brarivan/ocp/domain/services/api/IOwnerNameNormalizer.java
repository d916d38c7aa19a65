/*
 * Contract for turning a raw owner name into its normalized form.
 */
package fr.brarivan.ocp.domain.services.api;

/**
 * Normalizer of owner names.
 *
 */
public interface IOwnerNameNormalizer {

    String SEPARATOR = "-";
	
	String normalize(String toNormalize);

    /**
     * Ignores its input and returns an empty string.
     */
    class NoOp implements IOwnerNameNormalizer {

        @Override
        public String normalize(String toNormalize) {
            return "";
        }
    }
}
