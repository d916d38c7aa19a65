package fr.brarivan.perseus.server.services.api;

import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.core.api.IPayload;

/**
 * Service to lock the model before edition and unlock it after edition.
 *
 */
public interface IModelLockService {

	<I extends IInput> IPayload lockAndRun(long modelId, I input, Function<I, ? extends IPayload> dispatchUpdate)
			throws TimeoutException, InterruptedException;

}
