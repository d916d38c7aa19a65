/*
 * Registers Spring Boot's detected main class as a ready-made singleton when the context is
 * initialized, before bean definitions load. Other beans can then inject it as a
 * StartApplicationClass.
 */
package fr.brarivan.ocp.license.validator.listeners;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.event.ApplicationContextInitializedEvent;
import org.springframework.context.ApplicationListener;

/**
 * Looks for the {@link SpringApplication#getMainApplicationClass()} and put it into the {@link StartApplicationClass} bean.
 */
public class StartApplicationClassRegistrar
		implements ApplicationListener<ApplicationContextInitializedEvent> {

	@Override
	public void onApplicationEvent(ApplicationContextInitializedEvent event) {
		SpringApplication springApplication = event.getSpringApplication();
		Class<?> mainClass = springApplication.getMainApplicationClass();
		// The main class can be null when Spring Boot cannot detect one; then no
		// StartApplicationClass bean exists.
		if (mainClass != null) {
			// registerSingleton stores the instance directly without a bean definition, and a
			// second registration under the same name fails.
			event.getApplicationContext().getBeanFactory().registerSingleton(
					"startApplicationCass",
					new StartApplicationClass(mainClass));
		}
	}
}
