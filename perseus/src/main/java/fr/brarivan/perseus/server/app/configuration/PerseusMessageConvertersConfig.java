/*
 * Adds two RDF converters and a Jackson JSON converter limited to text/json to Spring MVC's list
 * of message converters.
 */
package fr.brarivan.perseus.server.app.configuration;

import fr.brarivan.perseus.server.oslc.rdf.converters.RdfModelResourceConverter;
import fr.brarivan.perseus.server.oslc.rdf.converters.RdfWrapperResourceConverter;

import java.util.Collections;
import java.util.List;

import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class PerseusMessageConvertersConfig implements WebMvcConfigurer {
	
	@Override
	public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
		// extendMessageConverters appends after the converters already in the list, and Spring
		// uses the first converter that accepts the type and media type, so these apply only where
		// no earlier one does.
		converters.add(new RdfModelResourceConverter());
		converters.add(new RdfWrapperResourceConverter());
		MappingJackson2HttpMessageConverter conv = new MappingJackson2HttpMessageConverter();
		conv.setSupportedMediaTypes(Collections.singletonList(MediaType.parseMediaType("text/json")));
		converters.add(conv);
	}
}
