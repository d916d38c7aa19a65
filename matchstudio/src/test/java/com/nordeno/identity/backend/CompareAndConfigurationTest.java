/*
 * Integration tests that call the REST endpoints through MockMvc via the base class's asAdmin
 * helper. They cover pairwise and record comparison with templates, accuracy evaluation of an
 * uploaded pair file, match configuration import and export, stop words, and token overrides.
 * Tests that need a project get one from projectId(). Jobs that run in the background are polled
 * with await until they report SUCCESS. Response bodies are read with JsonPath, either through the
 * base class's read and readId helpers or directly.
 */
package com.nordeno.identity.backend;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;

class CompareAndConfigurationTest extends MatchStudioTestBase {

    /**
     * Reads response.finalScore from a pairwise response. Casting to Number accepts whichever
     * numeric type JsonPath returns, for example Integer for a score of 1 and Double otherwise.
     */
    private static double score(String json) {
        return ((Number) com.jayway.jsonpath.JsonPath.read(json, "$.response.finalScore")).doubleValue();
    }

    @Test
    void pairwiseAndRecordCompareWithTemplates() throws Exception {
        long projectId = projectId();
        // The string variant takes plain strings as data1 and data2. Each token differs by about
        // one letter, so this pair is expected to score above the unrelated pair below.
        String close = asAdmin(post("/rs/pairwise/string").param("type", "rni_name").param("projectId", String.valueOf(projectId))
                .contentType(MediaType.APPLICATION_JSON).content("{\"dataPair\":{\"data1\":\"John Smith\",\"data2\":\"Jon Smyth\"}}"))
            .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // The general variant takes each side as an object that carries its own entityType.
        String far = asAdmin(post("/rs/pairwise").param("type", "rni_name").param("projectId", String.valueOf(projectId))
                .contentType(MediaType.APPLICATION_JSON).content("{\"dataPair\":{\"data1\":{\"data\":\"John Smith\",\"entityType\":\"PERSON\"},"
                    + "\"data2\":{\"data\":\"Maria Gonzalez\",\"entityType\":\"PERSON\"}}}"))
            .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // Only the ordering of the two scores is checked, not their values.
        assertThat(score(close)).isGreaterThan(score(far));

        // Two fields with different weights, name 2.0 and born 1.0. The same definitions are
        // reused inline in the comparison query below.
        String fields = "[{\"fieldName\":\"name\",\"type\":\"RNI_NAME\",\"weight\":2.0,\"entityType\":\"PERSON\",\"scoreIfNull\":0.5},"
            + "{\"fieldName\":\"born\",\"type\":\"RNI_DATE\",\"weight\":1.0,\"scoreIfNull\":0.5}]";
        // Creating a template answers 201 Created, not 200.
        asAdmin(post("/rs/record-compare/template").contentType(MediaType.APPLICATION_JSON)
                .content("{\"projectId\":" + projectId + ",\"templateName\":\"people\",\"fields\":" + fields + "}"))
            .andExpect(status().isCreated());
        asAdmin(get("/rs/record-compare/template/project/" + projectId))
            .andExpect(jsonPath("$.recordCompareTemplates[0].templateName").value("people"))
            .andExpect(jsonPath("$.recordCompareTemplates[0].fields.length()").value(2));
        // The id is read from a second listing call, at the same position the assertions above
        // checked.
        long templateId = readId(asAdmin(get("/rs/record-compare/template/project/" + projectId)), "$.recordCompareTemplates[0].id");
        // The update sends only id and a new name. The checks show that projectId and both fields
        // survive, so properties left out of the body are kept.
        asAdmin(put("/rs/record-compare/template").contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":" + templateId + ",\"templateName\":\"persons\"}"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.templateName").value("persons"))
            .andExpect(jsonPath("$.projectId").value(projectId))
            .andExpect(jsonPath("$.fields.length()").value(2));

        // Fields are keyed by name, with one record on each side. The dates are equal and the
        // names differ by one letter.
        String query = "{\"fields\":{\"name\":{\"type\":\"RNI_NAME\",\"weight\":2.0,\"entityType\":\"PERSON\",\"scoreIfNull\":0.5},"
            + "\"born\":{\"type\":\"RNI_DATE\",\"weight\":1.0,\"scoreIfNull\":0.5}},"
            + "\"properties\":{\"includeExplainInfo\":true},"
            + "\"records\":{\"left\":[{\"name\":\"John Smith\",\"born\":\"1970-01-31\"}],"
            + "\"right\":[{\"name\":\"Jon Smith\",\"born\":\"1970-01-31\"}]}}";
        String compared = asAdmin(post("/rs/record-compare").param("projectId", String.valueOf(projectId))
                .contentType(MediaType.APPLICATION_JSON).content(query))
            .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // results[0] is the score for the single left/right pair, and it must exceed 0.8.
        assertThat(((Number) com.jayway.jsonpath.JsonPath.read(compared, "$.response.results[0].score")).doubleValue())
            .isGreaterThan(0.8);
    }

    @Test
    void evaluateAccuracy() throws Exception {
        long projectId = projectId();
        // Four labelled pairs: three Y and one N. The last row leaves ENTITY_TYPE empty, and the
        // per-type export below depends on that.
        String pairs = "NAME1,NAME1_LANG,NAME2,NAME2_LANG,ENTITY_TYPE,MATCH\n"
            + "John Smith,eng,Jon Smith,eng,PERSON,Y\n"
            + "Maria Gonzalez,eng,Maria Gonzales,eng,PERSON,Y\n"
            + "John Smith,eng,Peter Novak,eng,PERSON,N\n"
            + "Peter Novak,eng,Petr Novak,eng,,Y\n";
        // The caller picks the ingest job id, sends it with the upload and passes the same id to
        // ingest.
        String ingestJobId = UUID.randomUUID().toString();
        var uploaded = asAdmin(multipart("/rs/ingest/evaluate").file(new MockMultipartFile("file", "pairs.csv", "text/csv",
                pairs.getBytes(StandardCharsets.UTF_8)))
            .param("ingestJobId", ingestJobId).param("projectId", String.valueOf(projectId))).andExpect(status().isOk());
        ingest(ingestJobId);
        // The id may come back as Integer or Long, so it is parsed from its string form.
        long fileId = Long.parseLong(String.valueOf((Object) read(uploaded, "$.evaluateAccuracyIngestJobItems[0].id")));

        // The evaluation ties the uploaded file to the project's default match configuration. Its
        // id is needed to start it and to poll it.
        long evaluationId = readId(asAdmin(post("/rs/accuracy").contentType(MediaType.APPLICATION_JSON)
            .content("{\"fileId\":" + fileId + ",\"configurationId\":" + defaultMatchConfiguration(projectId)
                + ",\"projectId\":" + projectId + "}")), "$.id");
        // The start endpoint takes the bare evaluation id as plain text.
        asAdmin(put("/rs/accuracy/start").contentType(MediaType.TEXT_PLAIN).content(String.valueOf(evaluationId)))
            .andExpect(status().is2xxSuccessful());
        // Polls until status is SUCCESS. Checked exceptions are wrapped because the lambda cannot
        // throw them.
        await(() -> {
            try {
                return "SUCCESS".equals(read(asAdmin(get("/rs/accuracy/item/" + evaluationId)), "$.status"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // All four rows of the file must be counted as processed.
        asAdmin(get("/rs/accuracy/item/" + evaluationId)).andExpect(jsonPath("$.recordsProcessed").value(4));
        String summary = asAdmin(get("/rs/accuracy/evaluation-accuracy-id/" + evaluationId + "/export-summary"))
            .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // More than one line means the summary has rows beyond a single line.
        assertThat(summary.lines().count()).isGreaterThan(1);
        // the detail export has a row per pair; asked for a threshold and an entity type, only that type's pairs
        String detail = asAdmin(get("/rs/accuracy/evaluation-accuracy-id/" + evaluationId + "/export-detail"))
            .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // The unfiltered export holds pairs from the typed rows and from the untyped row.
        assertThat(detail).contains("Jon Smith").contains("Petr Novak");
        String personDetail = asAdmin(get("/rs/accuracy/evaluation-accuracy-id/" + evaluationId
                + "/threshold/0.5/entity-type/PERSON/export-detail"))
            .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // Petr Novak comes from the row with an empty ENTITY_TYPE, so the PERSON-only export must
        // leave it out.
        assertThat(personDetail).contains("Jon Smith").doesNotContain("Petr Novak");
    }

    @Test
    void manageMatchConfigurations() throws Exception {
        long projectId = projectId();
        // A minimal YAML file that sets a single parameter under any_PERSON.
        String yaml = "any_PERSON:\n  tokenEditThreshold: 0.8\n";
        // The import is multipart, with the display name and universe name given as request
        // parameters.
        long configId = readId(asAdmin(multipart("/rs/match-config/import")
                .file(new MockMultipartFile("file", "strict.yaml", "application/x-yaml", yaml.getBytes(StandardCharsets.UTF_8)))
                .param("matchConfigurationName", "Strict").param("parameterUniverseName", "strict")
                .param("projectId", String.valueOf(projectId))), "$.id");
        List<String> names = read(asAdmin(get("/rs/match-config/project/" + projectId)), "$.matchConfigurations[*].matchConfigurationName");
        assertThat(names).contains("Strict");
        String exported = asAdmin(get("/rs/match-config/export/" + configId)).andExpect(status().isOk())
            .andReturn().getResponse().getContentAsString();
        // The export must contain the imported parameter and its value unchanged.
        assertThat(exported).contains("tokenEditThreshold").contains("0.8");
        // The deep scan $..* collects every value in the response, so the check only needs
        // "strict" to appear somewhere in it.
        List<String> universes = read(asAdmin(get("/rs/match-config/available-universes/1")), "$..*");
        assertThat(universes.toString()).contains("strict");
    }

    @Test
    void stopWords() throws Exception {
        // Adds "Dr." as a PERSON prefix stop word for eng.
        asAdmin(post("/rs/stopwords/prefix").param("serverId", "1").contentType(MediaType.APPLICATION_JSON)
                .content("{\"langCode\":\"eng\",\"stopWordType\":\"prefixes\",\"entityTypes\":[\"PERSON\"],\"stopWord\":\"Dr.\"}"))
            .andExpect(status().isOk());
        String all = asAdmin(get("/rs/stopwords/all").param("langCode", "eng").param("serverId", "1"))
            .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // The listing holds the word as "dr", lowercased with the period dropped, as the quoted
        // match shows.
        assertThat(all).contains("\"dr\"");

        // An update with an empty entityTypes list is expected to answer with a 5xx status.
        asAdmin(put("/rs/stopwords").param("serverId", "1").contentType(MediaType.APPLICATION_JSON)
                .content("{\"langCode\":\"eng\",\"stopWordType\":\"prefixes\",\"entityTypes\":[],\"stopWord\":\"dr\"}"))
            .andExpect(status().is5xxServerError());
        // After the rejected update, the word still carries exactly the PERSON type it was stored
        // with.
        List<List<String>> types = read(asAdmin(get("/rs/stopwords/all").param("langCode", "eng").param("serverId", "1")),
            "$.stopWords[?(@.stopWord == 'dr')].entityTypes");
        assertThat(types).containsExactly(List.of("PERSON"));
    }

    @Test
    void listStopWordsStoredPerEntityTypeOverSeveralPages() throws Exception {
        // 3400 words, w10000 to w13399, each already wrapped in quotes, so the List's toString
        // prints a valid JSON array such as ["w10000", "w10001", ...].
        List<String> words = IntStream.range(0, 3400).mapToObj(i -> "\"w" + (10000 + i) + "\"").toList();
        HttpClient client = HttpClient.newHttpClient();
        // The same words are stored straight into the cluster's stop word endpoint, once for each
        // of three entity types, without going through the application.
        for (String type : List.of("PERSON", "ORGANIZATION", "LOCATION")) {
            HttpResponse<String> stored = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + CLUSTER.port() + "/rni_plugin/_stopwords"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"lang\":\"ita\",\"stopword_type\":\"prefixes\",\"entity_type\":\"" + type
                    + "\",\"stopwords\":" + words + "}")).build(), HttpResponse.BodyHandlers.ofString());
            assertThat(stored.statusCode()).isEqualTo(200);
        }
        List<List<String>> types = read(asAdmin(get("/rs/stopwords/all").param("langCode", "ita").param("serverId", "1")),
            "$.stopWords[*].entityTypes");
        // The listing must return all 3400 words, each with all three entity types merged into one
        // entry.
        assertThat(types).hasSize(3400).allSatisfy(entityTypes -> assertThat(entityTypes).hasSize(3));
    }

    @Test
    void tokenOverrides() throws Exception {
        // Normalization lowercases the token and drops the apostrophe: O'Brien becomes obrien.
        asAdmin(get("/rs/overrides/token/normalizeToken").param("token", "O'Brien").param("entityType", "PERSON")
            .param("languageCode", "eng")).andExpect(status().isOk()).andExpect(jsonPath("$.normalizedToken").value("obrien"));
        // Stores one override that pairs Bob with Robert, both eng, for PERSON.
        asAdmin(post("/rs/overrides/token").param("serverId", "1").contentType(MediaType.APPLICATION_JSON)
                .content("{\"overrides\":[{\"token1\":\"Bob\",\"token1LangCode\":\"eng\",\"token2\":\"Robert\","
                    + "\"token2LangCode\":\"eng\",\"entityTypes\":[\"PERSON\"]}]}"))
            .andExpect(status().isOk());
        // langPairCode joins the two tokens' language codes with an underscore, here eng_eng.
        String all = asAdmin(get("/rs/overrides/token/all").param("serverId", "1").param("langPairCode", "eng_eng"))
            .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // The body is lowercased first, so the check does not depend on the case the override is
        // stored in.
        assertThat(all.toLowerCase()).contains("bob");
    }
}
