package fr.brarivan.ocp.license.validator.listeners;

/**
 * The class the application was started with.
 */
public interface OPqsjKLdsh {

	Class<?> startClass();
}
