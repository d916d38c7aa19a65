/*
 * Declares operations on an upload transaction: opening it, writing multipart file content into
 * it, and closing or cancelling it, each answering with a payload.
 */
package fr.brarivan.perseus.server.services.api;

import fr.brarivan.perseus.server.services.api.transactions.graphql.CancelTransactionInput;
import fr.brarivan.perseus.server.services.api.transactions.graphql.CloseTransactionInput;
import fr.brarivan.perseus.server.services.api.transactions.graphql.OpenTransactionInput;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;
import org.springframework.web.multipart.MultipartFile;

public interface ITransactionService {

	IPayload openTransaction(OpenTransactionInput input);

	/**
	 * Unlike the other steps, writing takes the transaction UUID and the file directly rather than
	 * an input record.
	 */
	IPayload writeTransaction(UUID id, MultipartFile file);

	IPayload closeTransaction(CloseTransactionInput input);

	IPayload cancelTransaction(CancelTransactionInput input);

}
