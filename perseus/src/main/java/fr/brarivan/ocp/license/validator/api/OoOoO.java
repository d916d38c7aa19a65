package fr.brarivan.ocp.license.validator.api;

/**
 * The license validator: whether the application's license is valid.
 */
public interface OoOoO {

	boolean o();
}
