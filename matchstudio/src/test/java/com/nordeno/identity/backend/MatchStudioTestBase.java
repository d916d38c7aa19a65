/*
 * Boots the application and drives its REST API through MockMvc with Spring Security applied. The
 * SearchClusterStub server starts in a static field when the class loads, so its port is already
 * known when the dynamic property source runs and the context connects to it. Before each test a
 * new MockMvc is built and the admin logs in, and asAdmin attaches that session to requests. The
 * other helpers wrap common request sequences, including an ingest run that is polled until all of
 * its items succeed.
 */
package com.nordeno.identity.backend;

import static org.springframework.security.test.web.servlet.setup.SecurityMockMvcConfigurers.springSecurity;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.AbstractMockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import project.stub.searchcluster.SearchClusterStub;

/**
 * Starts the application in its full mode (intellij-server-mode=full) with log-in required,
 * against an in-memory database and the search-cluster stand-in on a free loopback port. All
 * test classes share this one context; the start-up loader seeds the admin with the password set in
 * matchstudio.admin.password, the local server, the sample project with the sample list index, and
 * the demo batch search.
 */
@SpringBootTest(classes = MatchStudioBackendApplication.class, properties = {
    "intellij-server-mode=full",
    "matchstudio.auth.enabled=true",
    "matchstudio.admin.password=" + MatchStudioTestBase.ADMIN_PASSWORD,
    "spring.datasource.url=jdbc:h2:mem:matchstudio-test;DB_CLOSE_DELAY=-1",
    "app.ingest.directory=${java.io.tmpdir}/matchstudio-test/ingest",
    "app.evaluate.directory=${java.io.tmpdir}/matchstudio-test/evaluate"})
public abstract class MatchStudioTestBase {

    // The same constant feeds the start-up property and the login in signInAdmin, so the seeded
    // admin and the tests always agree on the password.
    protected static final String ADMIN_PASSWORD = "first-admin-pass";

    // Being static, the server starts once per JVM and is already listening before the Spring
    // context is built. It is not closed here, so it serves every test class that shares the
    // context.
    protected static final SearchClusterStub CLUSTER = SearchClusterStub.start(0);

    // Runs before the context starts, and the suppliers are read at that point, which is why the
    // static server must already have its port.
    @DynamicPropertySource
    static void clusterProperties(DynamicPropertyRegistry registry) {
        registry.add("app.elasticsearch.host", () -> "127.0.0.1");
        registry.add("app.elasticsearch.port", () -> String.valueOf(CLUSTER.port()));
    }

    @Autowired
    private WebApplicationContext context;

    protected MockMvc mvc;
    protected MockHttpSession admin;

    @BeforeEach
    void signInAdmin() throws Exception {
        // The builder is rebuilt for every test. springSecurity() routes requests through the
        // security filter chain, so logins, sessions and role checks behave as in the running
        // application.
        mvc = MockMvcBuilders.webAppContextSetup(context).apply(springSecurity()).build();
        // Each test gets a fresh admin session, so tests do not depend on each other's logins even
        // though the database is shared.
        admin = login("admin", ADMIN_PASSWORD);
    }

    protected MockHttpSession login(String username, String password) throws Exception {
        // The form login must answer 200. getSession(false) returns the session the login created
        // without creating a new one, and later requests pass it back with session(...) to act as
        // that user.
        return (MockHttpSession) mvc.perform(post("/rs/login").param("username", username).param("password", password))
            .andExpect(status().isOk())
            .andReturn().getRequest().getSession(false);
    }

    /** Sends the request in the admin's session. */
    protected ResultActions asAdmin(AbstractMockHttpServletRequestBuilder<?> request) throws Exception {
        return mvc.perform(request.session(admin));
    }

    // The caller's target type chooses T, so a type mismatch fails with a ClassCastException at
    // the call site, not here.
    protected static <T> T read(ResultActions result, String path) throws Exception {
        return JsonPath.read(result.andReturn().getResponse().getContentAsString(), path);
    }

    protected static long readId(ResultActions result, String path) throws Exception {
        // JsonPath may return an Integer or a Long for a number, so the value goes through Number
        // before it is widened to long.
        return ((Number) read(result, path)).longValue();
    }

    /** A new project on the local server, managed by the admin. */
    protected long projectId() throws Exception {
        // A random UUID in the title keeps repeated calls from colliding. serverId 1 is the local
        // server that the start-up loader seeds.
        return readId(asAdmin(post("/rs/project").contentType(MediaType.APPLICATION_JSON)
            .content("{\"serverId\":1,\"title\":\"Index " + UUID.randomUUID() + "\",\"parameterUniverseNames\":[],\"permissions\":[]}")), "$.id");
    }

    protected long defaultMatchConfiguration(long projectId) throws Exception {
        // The filter returns a list of matching ids, and getFirst throws if the project has no
        // configuration named default.
        return ((Number) ((List<?>) read(asAdmin(get("/rs/match-config/project/" + projectId)),
            "$.matchConfigurations[?(@.parameterUniverseName == 'default')].id")).getFirst()).longValue();
    }

    /** Starts an ingest job and waits until all of its items have succeeded. */
    protected void ingest(String ingestJobId) throws Exception {
        // The PUT on the status starts the job and is answered with 202, because the work goes on
        // in the background.
        asAdmin(put("/rs/ingest/" + ingestJobId + "/status")).andExpect(status().isAccepted());
        await(() -> {
            try {
                List<String> states = read(asAdmin(get("/rs/ingest/" + ingestJobId)), "$.ingestJobs[*].ingestJobItems[*].status");
                // An empty list does not count as done, so the wait cannot end before the job's
                // items appear. An item that ends in any other status keeps the check false until
                // await times out.
                return !states.isEmpty() && states.stream().allMatch("SUCCESSFUL"::equals);
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so a failed request is rethrown
                // unchecked and ends the wait.
                throw new IllegalStateException(e);
            }
        });
    }

    /** Waits up to 20 s for an asynchronous job. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each 200 ms sleep, so a job that has already finished
        // returns at once, and about 100 checks fit before the deadline.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("job did not finish in time");
            }
            Thread.sleep(200);
        }
    }
}
