/*
 * Checks that links made in a stub Jama server reach a published model through the poller, which
 * this context runs every second. An owner's project is associated with a Jama project whose item
 * type is mapped to the Requirement type. Until the owner registers the stub's API client, the
 * association reports an authentication error; after that the error clears. A link added in Jama
 * towards the model's root object then shows up as a satisfies link of that object, and deleting
 * it in Jama removes it. Each wait re-reads the project through await, for about ten seconds at
 * most.
 */
package fr.brarivan.perseus.server.jama;

import static fr.brarivan.perseus.server.oauth.FriendTests.mutation;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import fr.brarivan.perseus.friends.stub.JamaServer;
import fr.brarivan.perseus.server.app.PerseusModels;
import fr.brarivan.perseus.server.app.PerseusTestApplication;
import fr.brarivan.perseus.server.oauth.FriendTests;
import fr.brarivan.perseus.server.oslc.OslcTests;
import fr.brarivan.perseus.server.oslc.OslcTests.Owner;
import fr.brarivan.perseus.server.oslc.configuration.OslcProperties;

import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ActiveProfiles;

/**
 * Job: once a project is associated with a Jama project, the links Jama users add to or delete from Jama items towards
 * model objects become links of those model objects, as the poller reads the Jama activities.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "perseus.jama.poll.delay.seconds=1")
@ActiveProfiles("dev")
class JamaPollingTest {

	/**
	 * Prefix shared by the mapped type, Requirement, and the link type expected from the poller,
	 * satisfies.
	 */
	private static final String RM = "http://open-services.net/ns/rm#";

	@LocalServerPort
	private int port;

	@Autowired
	private ApplicationContext context;

	@Test
	void linksAddedAndDeletedInJamaReachTheModelObject() throws Exception {
		Owner owner = OslcTests.newOwner(this.context, this.port);
		// The model id goes into both the object URL that Jama links to and the model query of
		// awaitLinks.
		long modelId = new PerseusModels(owner.http()).publishedModel(owner.projectId(), "polled");
		try (JamaServer jama = JamaServer.start(0)) {
			jama.addApiClient("owner", "client-1", "secret-1");
			int jamaProject = jama.addProject("PRJ", "Jama project", false);
			int type = jama.addItemType("REQ", "Requirement", jama.baseUrl() + "/img/req.png");
			int item = jama.addItem(jamaProject, type, "Requirement 1");
			// The friend key ties together the association and the API key registered later.
			String friendKey = OslcTests.createFriend(this.context, this.port, jama.restUrl(), "JAMA");
			// The type mapping is made by a separate server administrator; its payload is ignored.
			mutation(FriendTests.newServerAdmin(this.context, this.port), "createJamaTypeMapping", "CreateJamaTypeMappingInput", Map.of("friendUri", jama.restUrl(),
					"jamaTypeId", type, "jamaTypeLabel", "Requirement", "oslcTypeUri", RM + "Requirement"), "");
			// The service provider URL is built from the stub's base URL and the Jama project id;
			// the association uid is kept for the deletion at the end.
			String associationId = mutation(owner.http(), "createOslcAssociation", "CreateOslcAssociationInput", Map.of("oauthFriendKey", friendKey,
					"projectId", owner.projectId(), "serviceProviderURI", JamaUriUtils.createServiceProviderURL(jama.baseUrl(), jamaProject),
					"serviceProviderTitle", "Jama project"), "... on CreateOslcAssociationSuccessPayload { createdAssociation { uid } }").at("/createdAssociation/uid").asText();
			// without the owner's API key the poller can't read Jama: the association says so until the key is given
			assertThat(this.await(owner, "oslcAssociations { jamaPollingErrorMessage }", "/oslcAssociations/0/jamaPollingErrorMessage",
					message -> message.asText().startsWith("Authentication error"))).isTrue();
			mutation(owner.http(), "registerFriendApiKey", "UserFriendApiKeyInput", Map.of("friendKey", friendKey, "key", "client-1", "secret", "secret-1"), "");
			// JsonNode::isNull holds only for an explicit JSON null; a missing field gives a
			// missing node, which fails this test, so the message field must be present and null.
			assertThat(this.await(owner, "oslcAssociations { jamaPollingErrorMessage }", "/oslcAssociations/0/jamaPollingErrorMessage", JsonNode::isNull)).isTrue();

			// The Jama link's target is this server's host name followed by
			// /oslc/model/<project>/<model>/root; the poller is expected to resolve it to the
			// object with id root.
			String objectUrl = this.context.getBean(OslcProperties.class).getHostName() + "/oslc/model/" + owner.projectId() + "/" + modelId + "/root";
			// The label carries satisfiedBy, while the link expected on the model object has the
			// type satisfies.
			int jamaLink = jama.addLink(item, objectUrl, "Root [oslc_rm:satisfiedBy]");
			JsonNode links = this.awaitLinks(owner, modelId, jama, 1);
			assertThat(links.at("/0/objectId").asText()).isEqualTo("root");
			assertThat(links.at("/0/artifactUrl").asText()).isEqualTo(JamaUriUtils.createItemURL(jama.baseUrl(), jamaProject, item));
			assertThat(links.at("/0/type/uri").asText()).isEqualTo(RM + "satisfies");

			// Deleting the link in Jama must empty the model's list again by the next poll.
			jama.deleteLink(jamaLink);
			this.awaitLinks(owner, modelId, jama, 0);
			// Removes the association so the poller stops reading this Jama project.
			mutation(owner.http(), "deleteOslcAssociation", "DeleteOslcAssociationInput", Map.of("associationId", associationId, "projectId", owner.projectId()), "");
		}
	}

	/** Reads the model's links to the Jama friend until there are that many (the poller runs every second). */
	private JsonNode awaitLinks(Owner owner, long modelId, JamaServer jama, int count) throws Exception {
		// Only one friend URL is asked for, so the descriptors are read at index 0 of
		// linkDescriptorsByFriend.
		String selection = "model(modelId: " + modelId + ") { linkDescriptorsByFriend(friendURLs: [\"" + jama.restUrl() + "\"]) { linkDescriptors { objectId artifactUrl type { uri } } } }";
		String links = "/model/linkDescriptorsByFriend/0/linkDescriptors";
		// A failed wait fails the test here; the list is then read once more, so the returned node
		// comes from a second query.
		assertThat(this.await(owner, selection, links, node -> node.size() == count)).isTrue();
		return OslcTests.project(owner, selection).at(links);
	}

	/** Reads the project until the value at that JSON pointer of the selection satisfies the condition (for 10 s at most). */
	private boolean await(Owner owner, String selection, String pointer, Predicate<JsonNode> condition) throws Exception {
		// 100 tries with a 100 ms sleep gives about 10 s plus request time; the result is false
		// instead of an exception, so callers assert it.
		for (int i = 0; i < 100; i++) {
			// at() answers a missing node when the pointer matches nothing, and its size is 0, so
			// a count of 0 also holds when the descriptor group is absent.
			if (condition.test(OslcTests.project(owner, selection).at(pointer))) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}
}
