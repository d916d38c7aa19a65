/*
 * Creates a Jama type mapping for server administrators and refuses a second mapping for the same
 * friend URI and Jama type id. The duplicate check, the build and the save share one transaction.
 * Timestamps come from the clock qualified as microSecondClock.
 */
package fr.brarivan.perseus.server.jama.domain.services;

import fr.brarivan.perseus.server.jama.domain.api.IJamaTypeMappingCreationService;
import fr.brarivan.perseus.server.jama.domain.boundedcontexts.typemapping.JamaTypeMapping;
import fr.brarivan.perseus.server.jama.domain.boundedcontexts.typemapping.repository.IJamaTypeMappingRepository;

import java.time.Clock;
import java.util.Objects;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class JamaTypeMappingCreationService implements IJamaTypeMappingCreationService {

    private final IJamaTypeMappingRepository jamaTypeMappingRepository;

    private final Clock clock;

    public JamaTypeMappingCreationService(IJamaTypeMappingRepository jamaTypeMappingRepository, @Qualifier("microSecondClock") Clock clock) {
        this.jamaTypeMappingRepository = Objects.requireNonNull(jamaTypeMappingRepository);
        this.clock = Objects.requireNonNull(clock);
    }

    @Override
    @PreAuthorize("isAuthenticated() && hasRole('Server Admin')")
    @Transactional
    public IResult<JamaTypeMapping> createJamaTypeMapping(ICause cause, String friendUri, int jamaTypeId, String jamaTypeLabel, String oslcTypeUri) {

        // Check if mapping already exists
        if (this.jamaTypeMappingRepository.findByFriendUriAndJamaTypeId(friendUri, jamaTypeId).isPresent()) {
            return new Failure("The mapping already exists.");
        }

        // build throws NullPointerException if friendUri, jamaTypeLabel or oslcTypeUri is null,
        // after the duplicate lookup has already run.
        var mapping = JamaTypeMapping.newJamaTypeMapping()
                .friendUri(friendUri)
                .jamaTypeId(jamaTypeId)
                .jamaTypeLabel(jamaTypeLabel)
                .oslcTypeUri(oslcTypeUri)
                .build(cause, this.clock);
        // The built mapping is flagged as new, so this save inserts a row instead of updating one.
        // The returned Success carries the same instance.
        this.jamaTypeMappingRepository.save(mapping);
        return new Success<>(mapping);
    }

}
