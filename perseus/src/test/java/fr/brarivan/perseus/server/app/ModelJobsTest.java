package fr.brarivan.perseus.server.app;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import fr.brarivan.ocp.OcpTests;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;

/**
 * The model core's jobs through their GraphQL fields and REST routes: metamodels, models, publication, images, search.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class ModelJobsTest {

	@LocalServerPort
	private int port;

	@Autowired
	private ApplicationContext context;

	private PerseusHttp http;

	private PerseusModels models;

	private String projectId;

	/** A project administrator with a project of their own. */
	@BeforeEach
	void newProject() throws Exception {
		IAccountSearchService accounts = this.context.getBean(IAccountSearchService.class);
		OcpTests.signIn(accounts, "admin", "Server Admin");
		String owner = OcpTests.newAccount(this.context, "Administrator");
		OcpTests.signIn(accounts, owner);
		this.projectId = OcpTests.newProject(this.context, owner).getId();
		SecurityContextHolder.clearContext();
		this.http = new PerseusHttp(this.port, owner, OcpTests.PASSWORD);
		this.models = new PerseusModels(this.http);
	}

	@Test
	void publishesAModelThroughATransactionJob() throws Exception {
		String hash = this.models.registerMetamodel();
		long modelId = this.models.createModel(this.projectId, "published");
		JsonNode job = this.models.publish(PerseusModels.update(this.projectId, hash, modelId, "published", PerseusModels.thing("root", "Root", PerseusModels.thing("part", "Part"))));
		assertThat(job.at("/result/outcome").asText()).as(job.toString()).isEqualTo("SUCCESS");
	}
}
