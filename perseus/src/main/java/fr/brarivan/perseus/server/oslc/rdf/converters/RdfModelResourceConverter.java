/*
 * Converts between HTTP bodies and Jena RDF models for Spring MVC. Spring calls supports to pick
 * this converter for parameters and return values typed as Model. readInternal parses a request
 * body into a new default model, choosing the parser from the Content-Type. writeInternal
 * serializes a model in a syntax chosen from the response Content-Type, and getSupportedMediaTypes
 * lists the types offered for content negotiation.
 */
package fr.brarivan.perseus.server.oslc.rdf.converters;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.riot.RDFDataMgr;
import org.apache.jena.riot.RDFFormat;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;

public class RdfModelResourceConverter extends AbstractHttpMessageConverter<Model> {

	private static final MediaType MEDIA_TYPE_APP_PLUS_XML = MediaType.parseMediaType("application/*+xml");
	private static final MediaType MEDIA_TYPE_TTL = MediaType.parseMediaType("text/turtle");

	public RdfModelResourceConverter() {
	}

	@Override
	protected boolean supports(Class<?> clazz) {
		// isAssignableFrom accepts Model and any subtype or implementation of it, so a parameter
		// declared with any Model type is handled here.
		return Model.class.isAssignableFrom(clazz);
	}

	@Override
	protected Model readInternal(Class<? extends Model> clazz, HttpInputMessage inputMessage)
			throws IOException, HttpMessageNotReadableException {
		// A fresh model is made for each request, so nothing parsed earlier ends up in this
		// result.
		Model result = ModelFactory.createDefaultModel();
		MediaType contentType = inputMessage.getHeaders().getContentType();
		if (contentType.includes(MediaType.APPLICATION_XML) || contentType.includes(MEDIA_TYPE_APP_PLUS_XML)
				|| contentType.includes(MediaType.TEXT_XML)) {
			result.read(inputMessage.getBody(), null, "RDF/XML");
		} else if (contentType.includes(MEDIA_TYPE_TTL)) {
			result.read(inputMessage.getBody(), null, "TTL");
		} else {
			// Any other type, for example application/json, is rejected here before the body is
			// read.
			throw new HttpMessageNotReadableException(String.format("Unsupported Content-Type: %s", contentType),
					inputMessage);
		}
		return result;
	}

	@Override
	protected void writeInternal(Model t, HttpOutputMessage outputMessage)
			throws IOException, HttpMessageNotWritableException {
		// Pick the serialization from the response content type, plain RDF/XML by default
		RDFFormat rdfFormat = Optional.ofNullable(outputMessage.getHeaders().getContentType()).map(mediaType -> {
			if (mediaType.includes(MediaType.parseMediaType("application/rdf+xml"))) {
				return RDFFormat.RDFXML_PLAIN;
			} else if (mediaType.includes(MediaType.APPLICATION_XML) || mediaType.includes(MediaType.TEXT_XML)) {
				return RDFFormat.RDFXML_PLAIN;
			} else if (mediaType.includes(MediaType.parseMediaType("application/x-oslc-compact+xml"))) {
				// Only the OSLC compact type gets RDFFormat.RDFXML here; every other XML match and
				// the fallback use RDFXML_PLAIN.
				return RDFFormat.RDFXML;
			} else if (mediaType.includes(MediaType.parseMediaType("application/rdf+json"))) {
				return RDFFormat.RDFJSON;
			} else if (mediaType.includes(MediaType.parseMediaType("application/ld+json"))) {
				return RDFFormat.JSONLD;
			} else if (mediaType.includes(MediaType.parseMediaType("text/turtle"))) {
				return RDFFormat.TURTLE;
			} else {
				return RDFFormat.RDFXML_PLAIN;
			}
		}).orElse(null);

		RDFDataMgr.write(outputMessage.getBody(), t, rdfFormat);
	}

	@Override
	public List<MediaType> getSupportedMediaTypes() {
		// These are the advertised types; the JSON syntaxes that writeInternal can produce are not
		// among them.
		return List.of(MediaType.APPLICATION_XML, MediaType.parseMediaType("application/rdf+xml"),
				MediaType.parseMediaType("application/x-oslc-compact+xml"), MEDIA_TYPE_TTL);
	}

}
