/*
 * Deletes a Jama type mapping by id for server administrators, inside a transaction. Callers get
 * an IResult that reports whether a row with that id existed, rather than an exception for the
 * missing case.
 */
package fr.brarivan.perseus.server.jama.domain.services;

import fr.brarivan.perseus.server.jama.domain.api.IJamaTypeMappingDeletionService;
import fr.brarivan.perseus.server.jama.domain.boundedcontexts.typemapping.repository.IJamaTypeMappingRepository;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class JamaTypeMappingDeletionService implements IJamaTypeMappingDeletionService {

    private final IJamaTypeMappingRepository jamaTypeMappingRepository;

    public JamaTypeMappingDeletionService(IJamaTypeMappingRepository jamaTypeMappingRepository) {
        this.jamaTypeMappingRepository = Objects.requireNonNull(jamaTypeMappingRepository);
    }

    @Override
    @PreAuthorize("isAuthenticated() && hasRole('Server Admin')")
    @Transactional
    public IResult<UUID> deleteJamaTypeMapping(UUID mappingId) {
        IResult<UUID> result;
        // An unknown id yields a Failure naming that id, and deleteById only runs for an id just
        // found. Success carries the deleted id.
        if (!this.jamaTypeMappingRepository.existsById(mappingId)) {
            result = new Failure(String.format("Jama type mapping with id '%s' does not exist.", mappingId));
        } else {
            this.jamaTypeMappingRepository.deleteById(mappingId);
            result = new Success<>(mappingId);
        }
        return result;
    }

}
