/*
 * Splits a proposed transfer into pairs that can and cannot move.
 */
package fr.brarivan.ocp.application.license.dto;

import java.util.List;

public record TokensTransferPlan(List<TransferDTO> canTransfer, List<NoTransferDTO> cannotTransfer) {
}
