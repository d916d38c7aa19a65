/*
 * Creates a mapping from a numeric Jama type to an OSLC type URI and label for a source project,
 * returning the outcome as an IResult.
 */
package fr.brarivan.perseus.server.jama.domain.api;

import fr.brarivan.perseus.server.jama.domain.boundedcontexts.typemapping.JamaTypeMapping;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * Interface of JAMA type mapping command.
 *
 */
public interface IJamaTypeMappingCreationService {

    IResult<JamaTypeMapping> createJamaTypeMapping(ICause cause, String sourceProjectId, int jamaType, String oslcTypeURI, String label);

}
