/*
 * Integration tests for indexes: building one from an uploaded file or a URL, starting it,
 * ingesting data, searching and exporting results, scheduling a re-index, and running batch
 * searches with paged results and an overview export. The helpers peopleIndex and runBatchSearch
 * bundle the multi-step setup. peopleIndex creates the index, starts it and then ingests its first
 * job. runBatchSearch saves the edited job settings, starts the job and polls until it succeeds.
 * The batch tests edit the job JSON the upload returns before saving it, so that its columns point
 * at the index's field ids.
 */
package com.nordeno.identity.backend;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;

class IndexJobsTest extends MatchStudioTestBase {

    /**
     * Three people with a name, a birth date and a country. Both the file upload and the local URL
     * server below serve this content.
     */
    private static final String PEOPLE = "Name,Date of Birth,Country\n"
        + "John Smith,1970-01-31,United States\n"
        + "Maria Gonzalez,1985-06-12,Spain\n"
        + "Peter Novak,1962-11-02,Czechia\n";

    /** Creates an index from the people file, creates it in the cluster and loads the file. */
    private long peopleIndex(long projectId) throws Exception {
        // The create call returns the index together with the ingest job created for the uploaded
        // file, whose id is read below.
        var created = asAdmin(multipart("/rs/index").file(new MockMultipartFile("file", "people.csv", "text/csv",
                PEOPLE.getBytes(StandardCharsets.UTF_8)))
            .param("projectId", String.valueOf(projectId)).param("indexName", "People").param("delimiter", ","))
            .andExpect(status().isOk());
        long indexId = readId(created, "$.id");
        String ingestJobId = read(created, "$.ingestJobs[0].id");
        // The index is started before its ingest job runs, and the start must report SUCCESSFUL.
        asAdmin(put("/rs/index/" + indexId + "/start")).andExpect(jsonPath("$.indexCreationStatus").value("SUCCESSFUL"));
        ingest(ingestJobId);
        return indexId;
    }

    @Test
    void createIndexFromFileIngestSearchAndExport() throws Exception {
        long projectId = projectId();
        long indexId = peopleIndex(projectId);
        // Field types are chosen from the headers: Name is mapped to RNI_NAME and Date of Birth to
        // RNI_DATE.
        asAdmin(get("/rs/index/" + indexId))
            .andExpect(jsonPath("$.fieldMappings[?(@.fieldHeader == 'Name')].esDataFieldType").value("RNI_NAME"))
            .andExpect(jsonPath("$.fieldMappings[?(@.fieldHeader == 'Date of Birth')].esDataFieldType").value("RNI_DATE"));

        // a second file goes into the same index through its own ingest job
        String jobId = UUID.randomUUID().toString();
        asAdmin(multipart("/rs/ingest/" + indexId).file(new MockMultipartFile("file", "more.csv", "text/csv",
                "Name,Date of Birth,Country\nJon Smyth,1971-02-01,Canada\n".getBytes(StandardCharsets.UTF_8)))
            .param("ingestJobId", jobId)).andExpect(status().isOk());
        ingest(jobId);

        // Query values are keyed by column header, and the project's default match configuration
        // id is sent as a string.
        String query = "{\"fields\":[{\"field\":\"Name\",\"value\":\"Jon Smith\"},{\"field\":\"Date of Birth\",\"value\":\"1970-01-31\"}],"
            + "\"matchConfigurationId\":\"" + defaultMatchConfiguration(projectId) + "\"}";
        var hits = asAdmin(post("/rs/search/search-index/" + indexId + "?entityType=PERSON")
            .contentType(MediaType.APPLICATION_JSON).content(query)).andExpect(status().isOk());
        List<String> names = read(hits, "$.searchResponseEntities[*].resultFields.Name");
        // The exact name and birth date come first. The second file's Jon Smyth must also appear,
        // and the unrelated Peter Novak must not.
        assertThat(names).first().isEqualTo("John Smith");
        assertThat(names).contains("Jon Smyth").doesNotContain("Peter Novak");

        String csv = asAdmin(post("/rs/search/search-index/export/csv/" + indexId + "?entityType=PERSON")
            .contentType(MediaType.APPLICATION_JSON).content(query)).andExpect(status().isOk())
            .andReturn().getResponse().getContentAsString();
        // "Jon Smith" appears only in the query, so the CSV export must carry the query values as
        // well as the hits.
        assertThat(csv).contains("John Smith").contains("Jon Smith");
    }

    @Test
    void createIndexFromUrlAndScheduleReindex() throws Exception {
        // Port 0 binds a free port on the loopback address. A backlog of 0 leaves the system
        // default in place.
        HttpServer files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers HEAD with headers only and any other method with the file body, both with
        // Content-Type text/csv.
        files.createContext("/people.csv", exchange -> {
            byte[] body = PEOPLE.getBytes(StandardCharsets.UTF_8);
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.getResponseHeaders().set("Content-Type", "text/csv");
            // A length of -1 tells HttpServer that no body follows; otherwise the exact byte count
            // is sent.
            exchange.sendResponseHeaders(200, head ? -1 : body.length);
            if (!head) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        files.start();
        try {
            long projectId = projectId();
            // The URL uses the port that was actually bound, read back from the server.
            String url = "http://127.0.0.1:" + files.getAddress().getPort() + "/people.csv";
            // The response must echo the fileUrl it was given.
            var created = asAdmin(post("/rs/index/url").contentType(MediaType.APPLICATION_JSON)
                .content("{\"projectId\":" + projectId + ",\"indexName\":\"From URL\",\"delimiter\":\",\",\"fileUrl\":\"" + url + "\"}"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.fileUrl").value(url));
            long indexId = readId(created, "$.id");
            asAdmin(put("/rs/index/" + indexId + "/start")).andExpect(status().isOk());
            // The URL-based index also gets a first ingest job, and it is run after the start.
            ingest(read(created, "$.ingestJobs[0].id"));

            // Schedules an HOURLY re-index at 00:30 for this index.
            asAdmin(post("/rs/scheduler").contentType(MediaType.APPLICATION_JSON)
                    .content("{\"indexId\":" + indexId + ",\"cronValue\":{\"frequency\":\"HOURLY\",\"time\":\"00:30\"}}"))
                .andExpect(status().isOk());
            asAdmin(get("/rs/scheduler/" + indexId))
                .andExpect(jsonPath("$.cronValue.frequency").value("HOURLY"))
                .andExpect(jsonPath("$.cronValue.time").value("00:30"))
                .andExpect(jsonPath("$.active").value(true));
            // Once the schedule exists, the index itself reports updateScheduled as true.
            asAdmin(get("/rs/index/" + indexId)).andExpect(jsonPath("$.updateScheduled").value(true));
        } finally {
            // The server is stopped in finally, so its port is released even when an assertion
            // fails.
            files.stop(0);
        }
    }

    @Test
    void batchSearchAndExport() throws Exception {
        long projectId = projectId();
        long indexId = peopleIndex(projectId);
        // The headers differ from the index's headers. Maria Gonzales is misspelled, and Nobody
        // Known has no counterpart in the index.
        String batch = "Full Name,Born\nJohn Smith,1970-01-31\nMaria Gonzales,1985-06-12\nNobody Known,2001-01-01\n";
        // The upload parses the file at once and reports three ingested rows out of three.
        var uploaded = asAdmin(multipart("/rs/batch-search/file-upload/" + indexId)
                .file(new MockMultipartFile("file", "batch.csv", "text/csv", batch.getBytes(StandardCharsets.UTF_8)))
                .param("batchSearchJobId", UUID.randomUUID().toString()))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.ingestedRows").value(3))
            .andExpect(jsonPath("$.totalRows").value(3));
        long jobId = readId(uploaded, "$.id");

        var index = asAdmin(get("/rs/index/" + indexId));
        // A JsonPath filter always yields a list, so the single matching id is taken from it.
        long nameField = ((Number) ((List<?>) read(index, "$.fieldMappings[?(@.fieldHeader == 'Name')].id")).getFirst()).longValue();
        long dobField = ((Number) ((List<?>) read(index, "$.fieldMappings[?(@.fieldHeader == 'Date of Birth')].id")).getFirst()).longValue();
        // The job JSON is edited as text. mappings, whether null or a flat object (the pattern
        // cannot span nested braces), is replaced by Full Name mapped to the Name field id and
        // Born mapped to the Date of Birth field id. The null matchConfigurationId is set to the
        // default configuration.
        String job = uploaded.andReturn().getResponse().getContentAsString()
            .replaceFirst("\"mappings\":(null|\\{[^}]*})", "\"mappings\":{\"Full Name\":" + nameField + ",\"Born\":" + dobField + "}")
            .replaceFirst("\"matchConfigurationId\":null", "\"matchConfigurationId\":" + defaultMatchConfiguration(projectId));
        runBatchSearch(indexId, jobId, job);

        // the finished job read by its id, with no failures
        asAdmin(get("/rs/batch-search/" + jobId)).andExpect(status().isOk())
            .andExpect(jsonPath("$.status").value("SUCCESS"))
            .andExpect(jsonPath("$.ingestRecordFailures").isEmpty());
        // Only a 200 answer is required here.
        asAdmin(get("/rs/batch-search/duplicate/" + jobId)).andExpect(status().isOk());

        // pages of two over three records: a full first page, then the last two
        assertThat(page(jobId, 0, 2)).containsExactly(0, 1);
        // An offset of 1 with count 2 returns records 1 and 2.
        assertThat(page(jobId, 1, 2)).containsExactly(1, 2);
        // Offset 2 with count 2 would run past the third record, yet the same last two come back,
        // so a late page is pulled back to stay full.
        assertThat(page(jobId, 2, 2)).containsExactly(1, 2);
        String overview = asAdmin(get("/rs/batch-search/export-overview/csv/" + jobId)).andExpect(status().isOk())
            .andReturn().getResponse().getContentAsString();
        // The overview lists the index's spelling, Gonzalez, for the batch row spelled Gonzales.
        assertThat(overview).contains("John Smith").contains("Maria Gonzalez");
    }

    @Test
    void batchSearchesAGeneralNameFieldWithNoNameTypeField() throws Exception {
        long projectId = projectId();
        var created = asAdmin(multipart("/rs/index").file(new MockMultipartFile("file", "parties.csv", "text/csv",
                "Name,Type\nJohn Smith,Individual\nAcme Trading,Entity\n".getBytes(StandardCharsets.UTF_8)))
            .param("projectId", String.valueOf(projectId)).param("indexName", "Parties").param("delimiter", ","))
            .andExpect(status().isOk());
        long indexId = readId(created, "$.id");
        // Name becomes a general name field whose entity type the Type column gives
        ObjectNode index = (ObjectNode) new ObjectMapper().readTree(created.andReturn().getResponse().getContentAsString());
        // Only the mapping whose header is Name is changed. The chained puts add the type column
        // and both value mappings to it.
        for (var field : index.withArray("fieldMappings")) {
            if ("Name".equals(field.path("fieldHeader").asText())) {
                ((ObjectNode) field).put("entityType", "NONE").put("entityTypeFieldName", "Type")
                    .putObject("entityTypeMap").put("PERSON", "Individual").put("ORGANIZATION", "Entity");
            }
        }
        // The edited index is saved before it is started.
        asAdmin(put("/rs/index").contentType(MediaType.APPLICATION_JSON).content(index.toString())).andExpect(status().isOk());
        asAdmin(put("/rs/index/" + indexId + "/start")).andExpect(jsonPath("$.indexCreationStatus").value("SUCCESSFUL"));
        ingest(read(created, "$.ingestJobs[0].id"));

        // the batch file's Kind column is mapped to -1, so no column is mapped to a name-type field
        var uploaded = asAdmin(multipart("/rs/batch-search/file-upload/" + indexId)
                .file(new MockMultipartFile("file", "batch.csv", "text/csv", "Full Name,Kind\nJon Smith,Individual\n".getBytes(StandardCharsets.UTF_8)))
                .param("batchSearchJobId", UUID.randomUUID().toString()))
            .andExpect(status().isOk());
        long jobId = readId(uploaded, "$.id");
        long nameField = ((Number) ((List<?>) read(asAdmin(get("/rs/index/" + indexId)), "$.fieldMappings[?(@.fieldHeader == 'Name')].id")).getFirst()).longValue();
        // nameTypeMapping gives the values of the Kind column that mean person and organization.
        // It is set even though the column itself is mapped to -1.
        String job = uploaded.andReturn().getResponse().getContentAsString()
            .replaceFirst("\"mappings\":(null|\\{[^}]*})", "\"mappings\":{\"Full Name\":" + nameField + ",\"Kind\":-1}")
            .replaceFirst("\"nameTypeMapping\":(null|\\{[^}]*})", "\"nameTypeMapping\":{\"person\":\"Individual\",\"organization\":\"Entity\"}")
            .replaceFirst("\"matchConfigurationId\":null", "\"matchConfigurationId\":" + defaultMatchConfiguration(projectId));
        runBatchSearch(indexId, jobId, job);
        String overview = asAdmin(get("/rs/batch-search/export-overview/csv/" + jobId)).andExpect(status().isOk())
            .andReturn().getResponse().getContentAsString();
        // The batch name Jon Smith must find John Smith through the general name field.
        assertThat(overview).contains("John Smith");
    }

    /** Saves the job's settings, starts it and waits until a batch search of the index has succeeded. */
    private void runBatchSearch(long indexId, long jobId, String job) throws Exception {
        // The full edited job JSON is saved before the job is started.
        asAdmin(put("/rs/batch-search").contentType(MediaType.APPLICATION_JSON).content(job)).andExpect(status().isOk());
        // The start endpoint takes the bare job id as plain text.
        asAdmin(put("/rs/batch-search/start").contentType(MediaType.TEXT_PLAIN).content(String.valueOf(jobId)))
            .andExpect(status().isOk());
        // Polls the index's batch job list until any job reports SUCCESS. Checked exceptions are
        // wrapped because the lambda cannot throw them.
        await(() -> {
            try {
                List<String> states = read(asAdmin(get("/rs/batch-search/index/" + indexId)), "$.batchSearchJobs[*].status");
                return states.contains("SUCCESS");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private List<Integer> page(long jobId, int offset, int count) throws Exception {
        // Every page must report the same total of 3, whatever its offset.
        var page = asAdmin(get("/rs/batch-search/paged-results/" + jobId)
            .param("offset", String.valueOf(offset)).param("count", String.valueOf(count)))
            .andExpect(jsonPath("$.total").value(3));
        // Returns the recordIds on the page, in response order, for the containsExactly checks.
        return read(page, "$.batchSearchRecords[*].recordId");
    }
}
