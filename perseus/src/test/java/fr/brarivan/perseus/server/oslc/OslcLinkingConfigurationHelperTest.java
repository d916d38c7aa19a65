/*
 * Unit-tests the linking configuration parser without a Spring context. The first test loads the
 * shipped oslc-linking.json from the classpath and checks link type lookup, reverse URIs, and the
 * two-way mapping between namespace URIs and prefixed names. The second parses an inline
 * configuration to check that linkings match only their listed source metaclasses and that a
 * linking naming an undeclared link type fails parsing. The last shows that the service
 * constructor fails when its default resource is missing.
 */
package fr.brarivan.perseus.server.oslc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;

import fr.brarivan.perseus.server.IPerseusFactory;
import fr.brarivan.perseus.server.common.services.api.IProjectAccessLevelService;
import fr.brarivan.perseus.server.meta.MetaclassQName;
import fr.brarivan.perseus.server.oslc.services.OslcLinkingConfigurationService;
import fr.brarivan.perseus.server.repositories.IOslcLinkingConfigurationRepository;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.ClassPathResource;

/**
 * The linking configuration decides which links a model may hold (changeset validation) and how
 * Jama link descriptions name a link type ("title [prefix:name]"). The server's default one must
 * load for the service to exist.
 */
class OslcLinkingConfigurationHelperTest {

	private static final String SATISFIES = "http://open-services.net/ns/rm#satisfies";

	@Test
	void shippedDefaultNamesLinkTypesByPrefixBothWays() throws IOException {
		String json;
		// getResourceAsStream returns null when the resource is missing, so readAllBytes would
		// then throw.
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("oslc-linking.json")) {
			json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		var helper = new OslcLinkingConfigurationHelper(json);

		assertThat(helper.findLinkType(URI.create(SATISFIES))).get()
				.satisfies(t -> assertThat(t.getReverseURI()).hasToString("http://open-services.net/ns/rm#satisfiedBy"));
		assertThat(helper.findLinkType(URI.create("http://example.org/ns#unknown"))).isEmpty();

		String prefixed = helper.getPrefixedName(URI.create(SATISFIES));
		assertThat(prefixed).isEqualTo("oslc_rm:satisfies");
		assertThat(helper.findNsURIForPrefix("oslc_rm").map(ns -> ns + "satisfies")).contains(SATISFIES);
		// A URI in no declared namespace has no prefixed name and raises an exception instead of
		// returning a fallback.
		assertThatThrownBy(() -> helper.getPrefixedName(URI.create("http://example.org/ns#x")))
				.isInstanceOf(IllegalArgumentException.class);
	}

	@Test
	void linkingsApplyToTheirSourcesOnlyAndUnknownLinkTypesAreRejected() throws JsonProcessingException {
		var helper = new OslcLinkingConfigurationHelper("""
				{ "prefixes": { "oslc_rm": "http://open-services.net/ns/rm#" },
				  "linkTypes": [ { "uri": "http://open-services.net/ns/rm#satisfies", "label": "Satisfies" } ],
				  "linkings": [ { "sources": [ "http://m#Block" ], "linkType": "http://open-services.net/ns/rm#satisfies",
				                  "types": [ { "uri": "http://open-services.net/ns/rm#Requirement" } ] } ] }
				""");
		// The type entry gives only a URI, yet its label comes out as Requirement, the part after
		// the '#'.
		assertThat(helper.getOslcLinkings(new MetaclassQName("Block", "http://m"))).singleElement()
				.satisfies(l -> assertThat(l.getTypes()).singleElement()
						.satisfies(t -> assertThat(t.getLabel()).isEqualTo("Requirement")));
		// Port shares the namespace but is not among the linking's sources, so no linking applies.
		assertThat(helper.getOslcLinkings(new MetaclassQName("Port", "http://m"))).isEmpty();

		// The linking refers to a link type missing from linkTypes, which is rejected while
		// parsing.
		assertThatThrownBy(() -> new OslcLinkingConfigurationHelper("""
				{ "linkTypes": [], "linkings": [ { "linkType": "http://x#y" } ] }
				""")).isInstanceOf(JsonProcessingException.class);
	}

	@Test
	void aDefaultConfigurationThatCannotBeReadStopsTheService() {
		// The resource does not exist; the mocks only fill the constructor's other parameters.
		assertThatThrownBy(() -> new OslcLinkingConfigurationService(mock(IOslcLinkingConfigurationRepository.class),
				new ClassPathResource("missing-oslc-linking.json"), mock(IPerseusFactory.class),
				mock(IProjectAccessLevelService.class))).isInstanceOf(UncheckedIOException.class);
	}
}
