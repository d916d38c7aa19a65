/*
 * Fills in default options on a newly created OSLC association just before the transaction that
 * created it commits. The association service builds defaults from the association's service
 * provider URI. They are stamped with the event's timestamp, stored on the association as a JSON
 * tree, and the association is saved again within the same transaction.
 */
package fr.brarivan.perseus.server.oslc.services;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.IOslcAssociation;
import fr.brarivan.perseus.server.dto.oslc.OslcAssociationOptions;
import fr.brarivan.perseus.server.oslc.api.IOslcAssociationService;
import fr.brarivan.perseus.server.oslc.api.OslcAssociationCreatedEvent;
import fr.brarivan.perseus.server.repositories.IOslcAssociationRepository;

import java.time.Instant;
import java.util.Objects;

import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Event handler that sets default options on {@link IOslcAssociation}.
 */
@Component
public class SetDefaultOslcAssociationOptions {

    private final ObjectMapper objectMapper;

    private final IOslcAssociationRepository oslcAssociationRepository;

    private final IOslcAssociationService oslcAssociationService;

    public SetDefaultOslcAssociationOptions(ObjectMapper objectMapper, IOslcAssociationService oslcAssociationService,
            IOslcAssociationRepository oslcAssociationRepository) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.oslcAssociationService = Objects.requireNonNull(oslcAssociationService);
        this.oslcAssociationRepository = Objects.requireNonNull(oslcAssociationRepository);
    }

    /**
     * BEFORE_COMMIT runs this inside the publishing transaction, so the save below joins it and a
     * rollback discards the options as well; when no transaction is active, Spring does not invoke
     * this listener.
     */
    @TransactionalEventListener(phase = TransactionPhase.BEFORE_COMMIT)
    public void onCreatedOslcAssociation(OslcAssociationCreatedEvent event) {
        IOslcAssociation oslcAssociation = event.getOslcAssociation();

        OslcAssociationOptions options = this.oslcAssociationService
                .createDefaultOptions(oslcAssociation.getServiceProviderURI());

        // The event timestamp is read as epoch milliseconds, so the creation date is when the
        // event was raised rather than when this handler runs.
        options.setCreatedOn(Instant.ofEpochMilli(event.getTimestamp()));

        // valueToTree turns the options object into a Jackson JSON tree, which is the form the
        // association stores.
        oslcAssociation.setOptions(this.objectMapper.valueToTree(options));

        this.oslcAssociationRepository.save(oslcAssociation);
    }

}
