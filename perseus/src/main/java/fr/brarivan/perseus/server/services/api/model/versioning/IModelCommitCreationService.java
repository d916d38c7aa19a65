package fr.brarivan.perseus.server.services.api.model.versioning;

import fr.brarivan.perseus.server.IMOExtResource;
import fr.brarivan.perseus.server.dto.model.ModelUpdateDTO;
import fr.brarivan.perseus.server.versioning.IBranch;
import fr.brarivan.perseus.server.versioning.ICommit;

import java.util.List;
import java.util.Optional;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * Records model updates and link changes as commits on a branch.
 */
public interface IModelCommitCreationService {

	/**
	 * The resources passed in are the existing application resources that the update is committed
	 * against.
	 */
	IResult<? extends ICommit> commitModelUpdate(ModelUpdateDTO updatedModel, List<IMOExtResource> existingAppResources, IBranch branch, ICause modelUpdatedCause);
	
	/**
	 * Computes pairs of {@link IMOExtResource} + {@link ModelObjectChangeDelta} according to the
	 * {@link ModelLinkChangesDescriptor}. If the pair list is not empty, invokes the
	 * <b>versioning</b> {@link IExternalModelObjectResourceModificationService} to include the
	 * result in a Commit of the link model and returns the latter.
	 */
	IResult<Optional<? extends ICommit>> commitLinkDeltaIfNeeded(ModelLinkChangesDescriptor descriptor,
			IBranch currentBranch, ICause linkModifyCause);
	
}
