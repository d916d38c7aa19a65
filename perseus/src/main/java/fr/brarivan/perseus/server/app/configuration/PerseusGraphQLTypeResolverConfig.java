package fr.brarivan.perseus.server.app.configuration;

import org.springframework.boot.graphql.autoconfigure.GraphQlSourceBuilderCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.graphql.execution.ClassNameTypeResolver;

/**
 * The GraphQL schema (classpath:graphql/*.graphqls) names an object type after its Java class, without the "DTO"
 * suffix (ProjectDTO is Project, UserDTO is User): interfaces and unions resolve their values the same way.
 */
@Configuration
public class PerseusGraphQLTypeResolverConfig {

	@Bean
	GraphQlSourceBuilderCustomizer perseusTypeResolverCustomizer() {
		ClassNameTypeResolver typeResolver = new ClassNameTypeResolver();
		typeResolver.setClassNameExtractor(type -> type.getSimpleName().replaceFirst("DTO$", ""));
		return builder -> builder.defaultTypeResolver(typeResolver);
	}

}
