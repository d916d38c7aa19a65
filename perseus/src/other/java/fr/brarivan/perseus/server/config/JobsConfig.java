/*
 * Spring configuration for the job executor: a single worker thread, so submitted jobs run one at
 * a time in submission order, each with the submitter's Spring Security context.
 */
package fr.brarivan.perseus.server.config;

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
		return new DelegatingSecurityContextExecutorService(Executors.newSingleThreadExecutor());
	}
}
