/*
 * Warns the user when publishing a model leaves new broken OSLC links. Before the update, the
 * model's current broken links are recorded under the save input's id, and a failed update drops
 * that record. After the transaction commits, the broken links are fetched again, and those whose
 * id was not recorded are counted and reported through an InputWarningEvent. The handlers share
 * only the concurrent map, and the after-commit handler does nothing unless the before handler ran
 * for the same input id.
 */
package fr.brarivan.perseus.server.oslc.services;

import fr.brarivan.perseus.server.dto.model.ModelUpdateDTO;
import fr.brarivan.perseus.server.oslc.api.IOslcLinkService;
import fr.brarivan.perseus.server.oslc.api.graphql.InvalidOslcLinkDescriptor;
import fr.brarivan.perseus.server.services.InputWarningEvent;
import fr.brarivan.perseus.server.services.ModelDataAboutToUpdate;
import fr.brarivan.perseus.server.services.ModelDataUpdateFailed;
import fr.brarivan.perseus.server.services.ModelDataUpdatedForPublish;
import fr.brarivan.perseus.server.services.api.model.ModelSaveInput;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionalEventListener;

@Component
public class TriggerCheckLinksOnModelPublish {

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    @Autowired
    private IOslcLinkService oslcLinkService;

    /**
     * Snapshots of broken links taken before an update, keyed by save input id; the failure
     * handler or the after-commit handler removes each entry.
     */
    private final ConcurrentMap<UUID, List<InvalidOslcLinkDescriptor>> brokenLinkStatuses = new ConcurrentHashMap<>();

    @EventListener()
    public void handleBeforeEvent(ModelDataAboutToUpdate event) {
        ModelSaveInput input = event.getInput();
        ModelUpdateDTO modelUpdate = input.modelUpdate();

        long modelId = modelUpdate.getModelDTO().getId();
        // A second before-event with the same input id replaces the earlier snapshot.
        this.brokenLinkStatuses.put(input.id(), findBrokenLinks(modelId));
    }

    @EventListener()
    public void handleFailEvent(ModelDataUpdateFailed event) {
        this.brokenLinkStatuses.remove(event.getInput().id());
    }

    /**
     * The default phase is AFTER_COMMIT, so links are checked again only once the model changes
     * are committed.
     */
    @TransactionalEventListener
    public void handleAfterEvent(ModelDataUpdatedForPublish event) {
        ModelSaveInput input = event.getInput();
        ModelUpdateDTO modelUpdate = input.modelUpdate();
        long modelId = modelUpdate.getModelDTO().getId();
        // Removing rather than reading the entry makes sure each snapshot is used once and not
        // kept after the check.
        List<InvalidOslcLinkDescriptor> brokenLinkStatus = this.brokenLinkStatuses.remove(input.id());

        if (brokenLinkStatus != null) {
            List<InvalidOslcLinkDescriptor> currentStatus = findBrokenLinks(modelId);

            // New breaks are found by descriptor id: a snapshot {a, b} and a current set {b, c}
            // yield [c], so the warning reports 1 broken link; links that were repaired are not
            // mentioned.
            List<InvalidOslcLinkDescriptor> newBrokenLinks = currentStatus.stream()
                    .filter(link -> !brokenLinkStatus.stream().map(InvalidOslcLinkDescriptor::getId).toList()
                            .contains(link.getId()))
                    .toList();
            if (!newBrokenLinks.isEmpty()) {
                this.eventPublisher.publishEvent(new InputWarningEvent(input.id(),
                        String.format("The deletion of model object resulted in %s broken links.", newBrokenLinks.size()), this));
            }
        }
    }

    private List<InvalidOslcLinkDescriptor> findBrokenLinks(long modelId) {
        List<InvalidOslcLinkDescriptor> invalidLinks = this.oslcLinkService.getInvalidLinks(modelId);

        // Only descriptors flagged as broken are kept, so other invalid links never produce a
        // warning.
        return invalidLinks.stream().filter(link -> link.isBroken()).toList();

    }

}
