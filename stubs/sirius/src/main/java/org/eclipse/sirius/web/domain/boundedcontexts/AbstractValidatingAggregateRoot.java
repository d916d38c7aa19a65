// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.domain.boundedcontexts;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;
import jakarta.validation.ValidatorFactory;

import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.data.domain.AbstractAggregateRoot;

/**
 * An aggregate root whose domain events are checked against their bean validation constraints when they are
 * registered. Spring Data publishes the registered events when the aggregate is saved or deleted through its
 * repository, so they reach the event listeners in the same transaction.
 *
 * @param <T> the type of the aggregate root
 */
public abstract class AbstractValidatingAggregateRoot<T extends AbstractAggregateRoot<T>> extends AbstractAggregateRoot<T> {

    private static final class Holder {
        private static final ValidatorFactory FACTORY = Validation.buildDefaultValidatorFactory();
    }

    @Override
    protected <E> E registerEvent(E event) {
        Validator validator = Holder.FACTORY.getValidator();
        Set<ConstraintViolation<E>> violations = validator.validate(event);
        if (!violations.isEmpty()) {
            String message = violations.stream().map(violation -> violation.getPropertyPath() + " " + violation.getMessage()).collect(Collectors.joining(", "));
            throw new IllegalArgumentException(String.format("Invalid event %s: %s", event.getClass().getSimpleName(), message));
        }
        return super.registerEvent(event);
    }
}
