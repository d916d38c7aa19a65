package fr.brarivan.perseus.server.app.services;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.collaborative.trees.api.IDropTreeItemHandler;
import org.eclipse.sirius.components.collaborative.trees.dto.DropTreeItemInput;
import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.representations.Failure;
import org.eclipse.sirius.components.representations.IStatus;
import org.eclipse.sirius.components.representations.Message;
import org.eclipse.sirius.components.representations.MessageLevel;
import org.eclipse.sirius.components.trees.Tree;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Service;

@Service
public class PerseusExplorerDropTreeItemHandler implements IDropTreeItemHandler {

    private final MessageSourceAccessor messageSourceAccessor;

    public PerseusExplorerDropTreeItemHandler(@Qualifier("modelAppMessageSourceAccessor") MessageSourceAccessor messageSourceAccessor) {
        this.messageSourceAccessor = Objects.requireNonNull(messageSourceAccessor);
    }

    public boolean canHandle(IEditingContext editingContext, Tree tree) {
        // Both checks must hold, so other trees built from the explorer description, or
        // explorer-like ids built from another description, fall to other handlers.
        return tree.getId().startsWith("explorer://") && Objects.equals(tree.getDescriptionId(), PerseusExplorerDescriptionProvider.DESCRIPTION_ID);
    }

    public IStatus handle(IEditingContext editingContext, Tree tree, DropTreeItemInput input) {
        return new Failure(List.of(new Message(this.messageSourceAccessor.getMessage("explorer.drop.unsupported"), MessageLevel.WARNING)));
    }

}
