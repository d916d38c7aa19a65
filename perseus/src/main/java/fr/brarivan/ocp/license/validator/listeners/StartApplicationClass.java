package fr.brarivan.ocp.license.validator.listeners;

/**
 * Holds the main application class of the running {@link SpringApplication}.
 * It's registered in the application context during {@link ApplicationContextInitializedEvent}
 * when {@link SpringApplication#getMainApplicationClass()} can be obtained
 */
public record StartApplicationClass(Class<?> startClass) implements OPqsjKLdsh {

}
