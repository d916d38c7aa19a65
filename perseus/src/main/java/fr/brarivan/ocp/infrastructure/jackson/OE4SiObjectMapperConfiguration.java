/*
 * Registers a Jackson module so that JSON bound to the Sirius ICreateProjectInput interface is
 * instantiated as CreateOwnedProjectInput.
 */
package fr.brarivan.ocp.infrastructure.jackson;

import fr.brarivan.ocp.application.projects.dto.CreateOwnedProjectInput;

import org.eclipse.sirius.web.application.project.api.ICreateProjectInput;
import org.springframework.boot.jackson.autoconfigure.JsonMapperBuilderCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import tools.jackson.databind.module.SimpleModule;

@Configuration
public class OE4SiObjectMapperConfiguration {

    // Deserializes the Sirius project creation input interface as the owned project input
    @Bean
    public JsonMapperBuilderCustomizer createProjectInputModuleJsonCustomizer() {
        SimpleModule module = new SimpleModule();
        // Jackson cannot instantiate an interface, so without this abstract type mapping,
        // deserializing that input would fail.
        module.addAbstractTypeMapping(ICreateProjectInput.class, CreateOwnedProjectInput.class);
        // The module is created once when the bean is built and is added to every builder this
        // customizer is applied to.
        return builder -> builder.addModule(module);
    }
}
