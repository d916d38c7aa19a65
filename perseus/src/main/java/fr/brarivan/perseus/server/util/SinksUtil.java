package fr.brarivan.perseus.server.util;

import org.eclipse.sirius.components.core.api.IInput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Sinks;

/**
 * Utility class to emit Sinks easier.
 */
public final class SinksUtil {

	private static final Logger LOG = LoggerFactory.getLogger(SinksUtil.class);

	private SinksUtil() {
		// Prevent instantiation
	}

	/**
	 * Logs the result of the emission of an input to a channel using the SL4j Log API. A concurrent
	 * access failure or an unexpected result is logged at the error level. Otherwise, it's logged at
	 * the debug level.
	 *
	 * @param emitResult
	 *            the result of the emission of the input
	 * @param input
	 *            the emitted input
	 * @param channel
	 *            the messaging channel on which the input was emitted
	 */
	public static void logEmitResult(Sinks.EmitResult emitResult, IInput input, String channel) {
		switch (emitResult) {
		case FAIL_NON_SERIALIZED:
			LOG.error(String.format("Development error: Input %s '%s' could not be emitted to %s because of a concurrent access issue.", input.getClass().getSimpleName(), input.id(), channel)); //$NON-NLS-1$
			break;
		case FAIL_CANCELLED:
		case FAIL_OVERFLOW:
		case FAIL_TERMINATED:
		case FAIL_ZERO_SUBSCRIBER:
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Input %s '%s' could not be emitted to %s because: %s", input.getClass().getSimpleName(), input.id(), channel, emitResult)); //$NON-NLS-1$
			}
			break;
		case OK:
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Input %s '%s' succesfully emitted to %s", input.getClass().getSimpleName(), input.id(), channel)); //$NON-NLS-1$
			}
			break;
		default:
			LOG.error(String.format("Development error: Emitting input %s '%s' to %s returned: %s", input.getClass().getSimpleName(), input.id(), channel, emitResult)); //$NON-NLS-1$
			break;
		}
	}
}
