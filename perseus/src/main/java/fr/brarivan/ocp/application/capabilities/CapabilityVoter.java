package fr.brarivan.ocp.application.capabilities;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

/**
 * Annotation for a Spring managed bean that votes on a specific capability for a specific object type.
 * <p>
 * Capability voters must be components.
 * </p>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
@Component
public @interface CapabilityVoter {
    /**
     * The type of the object whose capability is evaluated.
     *
     * @return the type of the object whose capability is evaluated
     */
    String type();

    /**
     * The capability evaluated.
     *
     * @return the capability evaluated.
     */
    String capability();

    /**
     * The description of the capability.
     *
     * @return the description of the capability.
     */
    String description();
}
