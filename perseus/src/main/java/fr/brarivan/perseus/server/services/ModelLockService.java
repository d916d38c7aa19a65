/*
 * Serializes work per model id. Each model id gets its own fair reentrant lock, and lockAndRun
 * runs the supplier only while it holds that lock, waiting at most the configured timeout. Locks
 * are created on first use and kept in the map.
 */
package fr.brarivan.perseus.server.services;

import fr.brarivan.perseus.server.services.api.IModelLockService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.core.api.IPayload;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ModelLockService implements IModelLockService {

    /**
     * From perseus.model-lock-timeout-ms, which defaults to 1000 milliseconds.
     */
    private final int modelLockTimeoutMs;

    private final Map<Long, Lock> modelLocks = Collections.synchronizedMap(new HashMap<>());

    public ModelLockService(@Value("${perseus.model-lock-timeout-ms:1000}") int modelLockTimeoutMs) {
        this.modelLockTimeoutMs = modelLockTimeoutMs;
    }

    @Override
    public <I extends IInput> IPayload lockAndRun(long modelId, I input, Function<I, ? extends IPayload> supplier) throws TimeoutException, InterruptedException {
        // computeIfAbsent on the synchronized map is atomic, so concurrent callers for the same id
        // share one lock. Fairness grants the lock to the longest-waiting thread, and reentrancy
        // lets a thread that already holds it nest another call for the same model.
        Lock lock = this.modelLocks.computeIfAbsent(modelId, key -> new ReentrantLock(true));
        // Interruption while waiting propagates as InterruptedException.
        if (lock.tryLock(this.modelLockTimeoutMs, TimeUnit.MILLISECONDS)) {
            try {
                return supplier.apply(input);
            } finally {
                // Released in finally, so an exception from the supplier still frees the model.
                lock.unlock();
            }
        } else {
            // Reached when the lock is not acquired within the timeout.
            throw new TimeoutException(String.format("The model with id '%d' is currently locked.", modelId));
        }
    }

}
