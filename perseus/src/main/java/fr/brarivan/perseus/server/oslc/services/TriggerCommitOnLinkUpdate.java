/*
 * Records changes to a model's OSLC links as a commit on the Master branch of its history. Inputs
 * of the OslcLinkService adapter type are skipped, and only links whose active state changed are
 * kept. The history is looked up per model first and per project second. The links are grouped by
 * model object into add or delete changes according to their status code, and the commit service
 * receives that delta. A failed commit becomes an IllegalStateException thrown back to the event
 * publisher.
 */
package fr.brarivan.perseus.server.oslc.services;

import fr.brarivan.perseus.server.IExtResource;
import fr.brarivan.perseus.server.IMOExtResource;
import fr.brarivan.perseus.server.oslc.api.IModelOslcLinksInput;
import fr.brarivan.perseus.server.oslc.api.ModelOslcLinksUpdatedEvent;
import fr.brarivan.perseus.server.repositories.IExtResourceRepository;
import fr.brarivan.perseus.server.services.api.model.versioning.IHistoryOfModelSearchService;
import fr.brarivan.perseus.server.services.api.model.versioning.IModelCommitCreationService;
import fr.brarivan.perseus.server.services.api.model.versioning.LinkChange;
import fr.brarivan.perseus.server.services.api.model.versioning.ModelLinkChangesDescriptor;
import fr.brarivan.perseus.server.versioning.IBranch;
import fr.brarivan.perseus.server.versioning.ICommit;
import fr.brarivan.perseus.server.versioning.IHistory;
import fr.brarivan.perseus.server.versioning.api.IBranchSearchService;
import fr.brarivan.perseus.server.versioning.api.IHistorySearchService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

/**
 * Make a commit with model save input that contains only link changes if needed
 */
@Component
public class TriggerCommitOnLinkUpdate implements ApplicationListener<ModelOslcLinksUpdatedEvent> {
    
    @Autowired
    private IModelCommitCreationService modelCommitCreationService;

    @Autowired
    private IHistoryOfModelSearchService historyOfModelSearchService;
    
    @Autowired
    private IBranchSearchService branchSearchService;

    @Autowired
    private IHistorySearchService historySearchService;
    
    @Autowired
    private IExtResourceRepository extResourceRepository;

    @Override
    public void onApplicationEvent(ModelOslcLinksUpdatedEvent event) {
        // Inputs wrapped in OslcLinkService.ModelSaveInputAdapter are ignored here, so no link
        // commit is made for them.
        if (event.getInput() instanceof OslcLinkService.ModelSaveInputAdapter) {
            return;
        }

        // Links whose active state did not change are dropped; if none remain there is nothing to
        // commit and the method returns.
        List<IMOExtResource> moerWithActualChanges = event.getLinks().stream().filter(event::hasChangedActiveState).toList();
        
        if (moerWithActualChanges.isEmpty()) {
            return;
        }
        
        IModelOslcLinksInput input = event.getInput();
        String projectId = event.getProjectId();
        long modelId = input.modelId();
        
        // A model history (former format) first, else the project's history that publications commit to
        Optional<IHistory> optHistory = this.historyOfModelSearchService.findModelHistory(projectId, modelId)
                .or(() -> this.historySearchService.findHistoryByProjectId(projectId).map(IHistory.class::cast));
        
        // When neither a model history nor a project history exists, the changes are not committed
        // and no error is raised.
        if (optHistory.isPresent()) {
            IHistory history = optHistory.get();            
            // Takes the first branch titled Master; get(0) throws if the history has none, and the
            // cast requires the search to return IBranch instances.
            IBranch branch = (IBranch) this.branchSearchService.findBranchesByTitle(history, "Master").get(0);
            IResult<Optional<? extends ICommit>> commitResult = commitLinkChanges(branch, projectId, modelId, moerWithActualChanges, event.getInput());
            
            // Only a Failure result aborts; any other result is accepted, including one whose
            // Optional holds no commit.
            if (commitResult instanceof Failure<?> fail) {
                throw new IllegalStateException("Commit of data model changes failed: " + fail.message());
            }
        }
    }

    private IResult<Optional<? extends ICommit>> commitLinkChanges(IBranch branch, String projectId, long modelId, List<IMOExtResource> moerList, 
            ICause cause) {
        // LinkedHashMap keeps object ids in the order in which each object's first link appears,
        // so the descriptor lists changes in event order.
        Map<String, List<LinkChange>> linkChangesByObjectId = new LinkedHashMap<>();

        moerList.stream().forEach(moer -> {
            // Each link must refer to a stored external resource, whose URI goes into the change;
            // if the resource is absent, NoSuchElementException is thrown and no commit is made.
            IExtResource extRes = this.extResourceRepository.findById(moer.getExtResourceId()).orElseThrow();
            
            // Several links of the same model object are collected into one list under its uid.
            List<LinkChange> moLinkChanges = linkChangesByObjectId.computeIfAbsent(moer.getObjectUid(), objId -> new ArrayList<>());
            LinkChange linkChange;
            
            // Status codes L, P and S become added links, and E, Q and D become deleted links; any
            // other code throws IllegalArgumentException, which aborts the whole delta before the
            // commit call.
            switch (moer.getStatus()) {
                case "L":
                case "P":
                case "S":
                    linkChange = LinkChange.add(moer.getLinkTypeURI(), extRes.getUri(), moer.getTitle());
                    break;
                case "E":
                case "Q":
                case "D":
                    linkChange = LinkChange.delete(moer.getLinkTypeURI(), extRes.getUri(), moer.getTitle());
                    break;
                default:
                    throw new IllegalArgumentException(String.format("Unexpected link status '%s'", moer.getStatus()));
            }
            
            moLinkChanges.add(linkChange);
        });
        
        ModelLinkChangesDescriptor changesDesc = new ModelLinkChangesDescriptor(modelId, projectId, linkChangesByObjectId);
        
        return this.modelCommitCreationService.commitLinkDeltaIfNeeded(changesDesc, branch, cause);
    }
}
