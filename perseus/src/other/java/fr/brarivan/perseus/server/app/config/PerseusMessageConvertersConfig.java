/*
 * Adds HTTP message converters to Spring MVC's list: two RDF converters for model and wrapper
 * resources, and a Jackson JSON converter limited to the text/json media type.
 */
package fr.brarivan.perseus.server.app.config;

import fr.brarivan.perseus.server.oslc.rdf.converters.RdfModelResourceConverter;
import fr.brarivan.perseus.server.oslc.rdf.converters.RdfWrapperResourceConverter;

import java.util.Collections;
import java.util.List;

import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Register additional specific message converters
 */
@Configuration
public class PerseusMessageConvertersConfig implements WebMvcConfigurer {
	/**
	 * extendMessageConverters appends to the list that already holds the defaults, so default
	 * converters are tried first for media types they support.
	 */
	@Override
	public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
		converters.add(new RdfModelResourceConverter());
		converters.add(new RdfWrapperResourceConverter());
		// add jackson converter for json also to support content-type for text/json
		MappingJackson2HttpMessageConverter conv = new MappingJackson2HttpMessageConverter();
		// setSupportedMediaTypes replaces the converter's default application/json types. This
		// instance therefore handles only text/json, and application/json is left to the default
		// Jackson converter.
		conv.setSupportedMediaTypes(Collections.singletonList(MediaType.parseMediaType("text/json")));
		converters.add(conv);
	}
}
