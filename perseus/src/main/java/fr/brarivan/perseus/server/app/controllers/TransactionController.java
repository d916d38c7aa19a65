/*
 * Exposes an HTTP POST endpoint that receives an uploaded file for a given transaction id. It
 * hands the file to the transaction service and turns the returned payload into an HTTP response.
 * An ErrorPayload is logged as a warning with the authenticated user's name and returned with
 * status 500. Any other payload is returned with status 200, and an info log names the user.
 */
package fr.brarivan.perseus.server.app.controllers;

import fr.brarivan.perseus.server.services.api.ITransactionService;

import java.util.Objects;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("/api/transaction")
public class TransactionController {

    private static final Logger LOG = LogManager.getLogger(TransactionController.class);
    private final ITransactionService transactionService;


    public TransactionController(ITransactionService transactionService) {
        super();
        this.transactionService = Objects.requireNonNull(transactionService);
    }

    /**
     * The path segment must parse as a UUID and the multipart request must carry a part named
     * "file"; Spring rejects the request before this method otherwise.
     */
    @PostMapping("/{transactionId}")
    public ResponseEntity<IPayload> write(@PathVariable("transactionId") UUID transactionId, @RequestParam("file") MultipartFile file) {
        // The guard avoids building the formatted string when debug logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("START write transaction %s", transactionId));
        }
        
        IPayload payload = transactionService.writeTransaction(transactionId, file);

        // Only the payload type decides the status. The error payload itself is still sent as the
        // response body so the client sees its message.
        if(payload instanceof ErrorPayload errorPayload) {
            // Reads the user name from the security context, which assumes an authenticated
            // request reached this endpoint.
            LOG.warn(String.format("%s - Write transaction %s failed: %s", SecurityContextHolder.getContext().getAuthentication().getName(), transactionId, errorPayload.message()));
            return new ResponseEntity<>(payload, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Write transaction %s successful", SecurityContextHolder.getContext().getAuthentication().getName(), transactionId));
        }

        return new ResponseEntity<>(payload, HttpStatus.OK);
    }

}
