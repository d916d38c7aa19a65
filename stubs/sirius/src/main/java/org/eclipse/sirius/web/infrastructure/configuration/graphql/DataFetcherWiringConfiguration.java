// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.infrastructure.configuration.graphql;

import graphql.execution.DataFetcherExceptionHandler;
import graphql.execution.DataFetcherExceptionHandlerParameters;
import graphql.schema.DataFetcher;

import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.annotations.spring.graphql.SubscriptionDataFetcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.graphql.execution.DataFetcherExceptionResolver;
import org.springframework.graphql.execution.RuntimeWiringConfigurer;

import reactor.core.publisher.Mono;

/**
 * Hands the GraphQL work to Spring for GraphQL, which serves the schema files of the classpath
 * ({@code graphql/**}{@code /*.graphqls}): each data fetcher bean annotated with its coordinates answers its field, and
 * the data fetcher exception handler bean, if there is a single one, turns the exceptions into errors.
 */
@Configuration
public class DataFetcherWiringConfiguration {

    private final Logger logger = LoggerFactory.getLogger(DataFetcherWiringConfiguration.class);

    @Bean
    @SuppressWarnings("rawtypes")
    RuntimeWiringConfigurer dataFetcherWiringConfigurer(ApplicationContext applicationContext) {
        return builder -> {
            Map<String, Map<String, DataFetcher>> dataFetchersByType = new HashMap<>();
            this.collect(applicationContext, QueryDataFetcher.class, annotation -> new Coordinates(annotation.type(), annotation.field()), dataFetchersByType);
            this.collect(applicationContext, MutationDataFetcher.class, annotation -> new Coordinates(annotation.type(), annotation.field()), dataFetchersByType);
            this.collect(applicationContext, SubscriptionDataFetcher.class, annotation -> new Coordinates(annotation.type(), annotation.field()), dataFetchersByType);
            dataFetchersByType.forEach((type, dataFetchers) -> builder.type(type, typeWiring -> typeWiring.dataFetchers(dataFetchers)));
        };
    }

    @SuppressWarnings("rawtypes")
    private <A extends Annotation> void collect(ApplicationContext applicationContext, Class<A> annotationType, Function<A, Coordinates> coordinatesProvider,
            Map<String, Map<String, DataFetcher>> dataFetchersByType) {
        for (Object bean : applicationContext.getBeansWithAnnotation(annotationType).values()) {
            A annotation = AnnotationUtils.findAnnotation(AopUtils.getTargetClass(bean), annotationType);
            if (annotation != null && bean instanceof DataFetcher<?> dataFetcher) {
                Coordinates coordinates = coordinatesProvider.apply(annotation);
                var previous = dataFetchersByType.computeIfAbsent(coordinates.type(), type -> new HashMap<>()).put(coordinates.field(), dataFetcher);
                if (previous != null) {
                    this.logger.warn("Two data fetchers answer {}.{}: {} replaces {}", coordinates.type(), coordinates.field(), AopUtils.getTargetClass(bean).getName(),
                            AopUtils.getTargetClass(previous).getName());
                }
            }
        }
    }

    @Bean
    DataFetcherExceptionResolver dataFetcherExceptionHandlerResolver(ObjectProvider<DataFetcherExceptionHandler> dataFetcherExceptionHandlers) {
        return (exception, environment) -> {
            DataFetcherExceptionHandler handler = dataFetcherExceptionHandlers.getIfUnique();
            if (handler == null) {
                return Mono.empty();
            }
            var parameters = DataFetcherExceptionHandlerParameters.newExceptionParameters().dataFetchingEnvironment(environment).exception(exception).build();
            return Mono.fromFuture(() -> handler.handleException(parameters)).map(result -> result.getErrors());
        };
    }

    private record Coordinates(String type, String field) {
        Coordinates {
            Objects.requireNonNull(type);
            Objects.requireNonNull(field);
        }
    }
}
