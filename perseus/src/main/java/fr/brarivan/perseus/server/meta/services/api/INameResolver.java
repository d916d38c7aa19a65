package fr.brarivan.perseus.server.meta.services.api;

import fr.brarivan.perseus.server.dto.PName;
import fr.brarivan.perseus.server.dto.RefName;

import java.util.Optional;

/**
 * Interface for a name resolver.
 * 
 * @param <P>
 *            The type of object return by the resolution of a {@link PName}
 * @param <R>
 *            The type of object return by the resolution of a {@link RefName}
 * 
 */
public interface INameResolver<P, R> {

    /**
     * Resolves a {@link PName}.
     * 
     * @param pname
     *            the name to resolve
     * @return the object whose name is {@code pname}
     */
    Optional<P> resolve(PName pname);

    /**
     * Resolves a {@link RefName}.
     * 
     * @param refname
     *            the name to resolve
     * @return the object whose name is {@code refname}
     */
    Optional<R> resolve(RefName refname);
}
