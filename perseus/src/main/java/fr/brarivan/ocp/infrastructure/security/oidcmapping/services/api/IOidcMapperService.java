/*
 * Declares one operation that takes a user and a claim getter and returns a result, plus an
 * implementation that does nothing.
 */
package fr.brarivan.ocp.infrastructure.security.oidcmapping.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.account.IOCPUser;

import org.eclipse.sirius.web.domain.services.IResult;

public interface IOidcMapperService {
	IResult<?> initialize(IOCPUser ocpUser, IOidcUserClaimGetter attributes);

	class NoOp implements IOidcMapperService {
		/**
		 * Returns null instead of an IResult, so a caller gets no result object from it.
		 */
		@Override
		public IResult<?> initialize(IOCPUser ocpUser, IOidcUserClaimGetter attributes) {
			// Do nothing.
			return null;
		}

	}
}
