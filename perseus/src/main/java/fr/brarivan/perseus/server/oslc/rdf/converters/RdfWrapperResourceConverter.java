/*
 * Converts between HTTP bodies and AbstractRdfWrapper subclasses such as ArchitectureResource.
 * Reading parses the body into a Jena model as the plain model converter does, then uses
 * reflection on the requested class. Its static getTypeURI() gives an rdf:type IRI, and the first
 * resource of that type is passed to the class's Resource constructor. Writing serializes the
 * wrapper's whole RDF model in a syntax picked from the response Content-Type. Target classes
 * therefore need a public static getTypeURI() and a public constructor taking a Resource.
 */
package fr.brarivan.perseus.server.oslc.rdf.converters;

import fr.brarivan.perseus.server.oslc.rdf.AbstractRdfWrapper;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Optional;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.ResIterator;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.riot.RDFDataMgr;
import org.apache.jena.riot.RDFFormat;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;

public class RdfWrapperResourceConverter extends AbstractHttpMessageConverter<AbstractRdfWrapper> {

	private static final MediaType MEDIA_TYPE_APP_PLUS_XML = MediaType.parseMediaType("application/*+xml");
	private static final MediaType MEDIA_TYPE_TTL = MediaType.parseMediaType("text/turtle");

	public RdfWrapperResourceConverter() {
	}

	@Override
	protected boolean supports(Class<?> clazz) {
		// Accepts AbstractRdfWrapper and all of its subclasses; the concrete class then reaches
		// readInternal as clazz.
		return AbstractRdfWrapper.class.isAssignableFrom(clazz);
	}

	@Override
	protected AbstractRdfWrapper readInternal(Class<? extends AbstractRdfWrapper> clazz, HttpInputMessage inputMessage)
			throws IOException, HttpMessageNotReadableException {
		Model rdfModel = ModelFactory.createDefaultModel();
		MediaType contentType = inputMessage.getHeaders().getContentType();
		// Wildcard and XML-family types select RDF/XML and text/turtle selects Turtle; any other
		// type fails before the body is read.
		if (contentType.includes(MediaType.APPLICATION_XML) || contentType.includes(MEDIA_TYPE_APP_PLUS_XML)
				|| contentType.includes(MediaType.TEXT_XML)) {
			rdfModel.read(inputMessage.getBody(), null, "RDF/XML");
		} else if (contentType.includes(MEDIA_TYPE_TTL)) {
			rdfModel.read(inputMessage.getBody(), null, "TTL");
		} else {
			throw new HttpMessageNotReadableException(String.format("Unsupported Content-Type: %s", contentType),
					inputMessage);
		}
		try {
			// Wrapper classes expose their RDF type through a static getTypeURI() method
			String typeURI = (String) clazz.getMethod("getTypeURI").invoke(null);
			Resource typeRes = rdfModel.createResource(typeURI);
			// Finds the subjects whose rdf:type equals that IRI.
			ResIterator iterator = rdfModel.listResourcesWithProperty(
					rdfModel.createProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#type"), typeRes);
			if (iterator.hasNext()) {
				// If several resources have the type, only the first one the iterator returns is
				// wrapped.
				return clazz.getConstructor(Resource.class).newInstance(iterator.next());
			} else {
				// A body with no resource of the expected type yields null instead of an error.
				return null;
			}
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException
				| SecurityException | InstantiationException e) {
			// Every reflection failure reaches Spring as an I/O error, with the original exception
			// kept as its cause.
			throw new IOException(e);
		}
	}

	@Override
	protected void writeInternal(AbstractRdfWrapper t, HttpOutputMessage outputMessage)
			throws IOException, HttpMessageNotWritableException {
		// Same top-down choice as the plain model converter, except that every XML branch and the
		// fallback use RDFFormat.RDFXML.
		RDFFormat rdfFormat = Optional.ofNullable(outputMessage.getHeaders().getContentType()).map(mediaType -> {
			if (mediaType.includes(MediaType.parseMediaType("application/rdf+xml"))) {
				return RDFFormat.RDFXML;
			} else if (mediaType.includes(MediaType.APPLICATION_XML) || mediaType.includes(MediaType.TEXT_XML)) {
				return RDFFormat.RDFXML;
			} else if (mediaType.includes(MediaType.parseMediaType("application/x-oslc-compact+xml"))) {
				return RDFFormat.RDFXML;
			} else if (mediaType.includes(MediaType.parseMediaType("application/rdf+json"))) {
				return RDFFormat.RDFJSON;
			} else if (mediaType.includes(MediaType.parseMediaType("application/ld+json"))) {
				return RDFFormat.JSONLD;
			} else if (mediaType.includes(MediaType.parseMediaType("text/turtle"))) {
				return RDFFormat.TURTLE;
			} else {
				return RDFFormat.RDFXML;
			}
		}).orElse(null);
		// The whole backing model is written, including any statements about other resources it
		// holds.
		RDFDataMgr.write(outputMessage.getBody(), t.getRdfModel(), rdfFormat);
	}

	@Override
	public List<MediaType> getSupportedMediaTypes() {
		return List.of(MediaType.APPLICATION_XML, MediaType.parseMediaType("application/rdf+xml"),
				MediaType.parseMediaType("application/x-oslc-compact+xml"), MEDIA_TYPE_TTL);
	}

}
