package fr.brarivan.perseus.server.oslc.util;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import net.oauth.client.OAuthResponseMessage;

import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFParser;
import org.apache.jena.riot.RiotException;

/**
 * Reads the RDF bodies of friend responses: RDF/XML (the OSLC default, also used by compact
 * resources), or Turtle when the body is not XML.
 */
public final class RdfModelUtils {

	private RdfModelUtils() {
	}

	/**
	 * @return the charset named by the response's Content-Type header, or null when it names none
	 */
	public static String getCharset(HttpResponse response) {
		if (response.getEntity() == null || response.getEntity().getContentType() == null) {
			return null;
		}
		final Charset charset = ContentType.parse(response.getEntity().getContentType().getValue()).getCharset();
		return charset == null ? null : charset.name();
	}

	/**
	 * @return the charset named by the response's Content-Type header, or null when it names none
	 */
	public static String getCharset(OAuthResponseMessage response) {
		final String contentType = response.getHeader("Content-Type");
		if (contentType == null) {
			return null;
		}
		final Charset charset = ContentType.parse(contentType).getCharset();
		return charset == null ? null : charset.name();
	}

	/**
	 * Parses an RDF body, resolving relative URIs against base (may be null) and decoding the text
	 * with the given charset (UTF-8 when null).
	 */
	public static Model fromBytes(String base, byte[] body, String charset) {
		final String text = new String(body, charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset));
		final Model model = ModelFactory.createDefaultModel();
		try {
			RDFParser.create().source(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).base(base)
					.lang(Lang.RDFXML).parse(model);
		} catch (RiotException e) {
			model.removeAll();
			try {
				RDFParser.create().fromString(text).base(base).lang(Lang.TURTLE).parse(model);
			} catch (RiotException turtleError) {
				if (text.stripLeading().startsWith("<")) {
					throw e;
				}
				throw turtleError;
			}
		}
		return model;
	}
}
