/*
 * Record of a UUID, two strings, an int, a list of FsdklDso and two Instants, with only the record
 * accessors.
 */
package fr.brarivan.ocp.license.token.common.user;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

public record MdIshjre(UUID pSoek, String qAapzMEi, String pQoAkdsp, int sdhjkREs, List<FsdklDso> wAprnfuS, Instant qdilq, Instant qdydtyzge) {
}
