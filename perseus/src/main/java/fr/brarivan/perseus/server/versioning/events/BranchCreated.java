/*
 * Spring application event that carries the BranchVO of a created branch. Its timestamp is taken
 * from the Clock passed to the constructor.
 */
package fr.brarivan.perseus.server.versioning.events;

import fr.brarivan.perseus.server.versioning.api.BranchVO;

import java.time.Clock;

import org.springframework.context.ApplicationEvent;

public class BranchCreated extends ApplicationEvent {

    private static final long serialVersionUID = 2606202802613090202L;

    private final BranchVO branch;

    public BranchCreated(BranchVO branch, Object source, Clock clock) {
        super(source, clock);
        this.branch = branch;
    }

    public BranchVO getBranch() {
        return this.branch;
    }

}
