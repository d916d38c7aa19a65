package fr.brarivan.perseus.server.jama.domain.api;

import java.util.UUID;

import org.eclipse.sirius.web.domain.services.IResult;

/**
 * Interface of JAMA Type mapping deletion command.
 * 
 */
public interface IJamaTypeMappingDeletionService {

    /**
     * On success the result carries the id of the removed mapping.
     */
    IResult<UUID> deleteJamaTypeMapping(UUID jamaTypeMappingId);
}
