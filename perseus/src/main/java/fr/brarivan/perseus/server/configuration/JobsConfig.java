/*
 * Registers a single-threaded executor bean, qualified as jobExecutorService, so submitted tasks
 * run one after another in submission order.
 */
package fr.brarivan.perseus.server.configuration;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.concurrent.DelegatingSecurityContextExecutorService;

@Configuration
public class JobsConfig {
	@Bean
	@Qualifier("jobExecutorService")
	ExecutorService jobExecutorService() {
		// The wrapper carries the submitter's security context into each task, so tasks run with
		// the caller's authentication.
		return new DelegatingSecurityContextExecutorService(Executors.newSingleThreadExecutor());
	}
}
