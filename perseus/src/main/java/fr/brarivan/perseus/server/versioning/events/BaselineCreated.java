/*
 * Spring application event that carries a BaselineVO, exposed through getTag(). Its timestamp is
 * taken from the Clock passed to the constructor.
 */
package fr.brarivan.perseus.server.versioning.events;

import fr.brarivan.perseus.server.versioning.api.BaselineVO;

import java.time.Clock;

import org.springframework.context.ApplicationEvent;

public class BaselineCreated extends ApplicationEvent {

    private static final long serialVersionUID = 2606202802613090202L;

    private final BaselineVO baseline;

    public BaselineCreated(BaselineVO baseline, Object source, Clock clock) {
        super(source, clock);
        this.baseline = baseline;
    }

    public BaselineVO getTag() {
        return baseline;
    }

}
