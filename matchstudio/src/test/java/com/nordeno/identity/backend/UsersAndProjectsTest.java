/*
 * Exercises login, user administration and project permissions through the REST API. Each test
 * begins with the admin session from the base class. Anything a test creates and does not delete
 * stays in the shared in-memory database for later tests. The status codes separate a caller with
 * no valid login (401) from a logged-in caller who lacks the role (403).
 */
package com.nordeno.identity.backend;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

class UsersAndProjectsTest extends MatchStudioTestBase {

    @Test
    void logInAndManageUsers() throws Exception {
        // A wrong password is rejected with 401.
        mvc.perform(post("/rs/login").param("username", "admin").param("password", "wrong"))
            .andExpect(status().isUnauthorized());
        // A request with no session at all also gives 401.
        mvc.perform(get("/rs/user")).andExpect(status().isUnauthorized());

        // The response describes the new user but never echoes the password back.
        asAdmin(post("/rs/user").contentType(MediaType.APPLICATION_JSON)
                .content("{\"username\":\"ann\",\"password\":\"first-pass\",\"displayName\":\"Ann\",\"role\":\"ROLE_CONTRIBUTOR\"}"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.username").value("ann"))
            .andExpect(jsonPath("$.password").doesNotExist());
        List<String> names = read(asAdmin(get("/rs/user")), "$.users[*].username");
        assertThat(names).contains("admin", "ann");

        MockHttpSession ann = login("ann", "first-pass");
        // Ann changes her own password in her own session, and the request has to give the old
        // one.
        mvc.perform(post("/rs/user/changePassword/ann").session(ann).contentType(MediaType.APPLICATION_JSON)
                .content("{\"oldPassword\":\"first-pass\",\"newPassword\":\"second-pass\"}"))
            .andExpect(status().isOk());
        // Now only the new password logs in, and login itself asserts the 200.
        login("ann", "second-pass");
        // Ann's earlier session is still logged in, but a contributor may not list users, so the
        // answer is 403 instead of 401.
        mvc.perform(get("/rs/user").session(ann)).andExpect(status().isForbidden());

        // Disabling happens in the same update that sets the display name and role.
        asAdmin(put("/rs/user/ann").contentType(MediaType.APPLICATION_JSON)
                .content("{\"displayName\":\"Ann B\",\"role\":\"ROLE_CONTRIBUTOR\",\"disabled\":true}"))
            .andExpect(status().isOk());
        // A disabled account cannot log in, even with its current password.
        mvc.perform(post("/rs/login").param("username", "ann").param("password", "second-pass"))
            .andExpect(status().isUnauthorized());
        asAdmin(delete("/rs/user/ann")).andExpect(status().isOk());
        // After deletion the lookup of the user fails with some 4xx status; the exact code is not
        // pinned.
        asAdmin(get("/rs/user/ann")).andExpect(status().is4xxClientError());
    }

    @Test
    void firstAdminTakesThePasswordSetForIt() throws Exception {
        // The usual default password does not work, because the admin was seeded with
        // ADMIN_PASSWORD.
        mvc.perform(post("/rs/login").param("username", "admin").param("password", "admin"))
            .andExpect(status().isUnauthorized());
        // The first-login info then reports no default password.
        mvc.perform(get("/rs/info/is-first-login")).andExpect(status().isOk())
            .andExpect(jsonPath("$.defaultAdminPassword").isEmpty());
    }

    @Test
    void manageProjectsAndRoles() throws Exception {
        // Bob is created without a role field.
        long bobId = readId(asAdmin(post("/rs/user").contentType(MediaType.APPLICATION_JSON)
            .content("{\"username\":\"bob\",\"password\":\"bob-pass\",\"displayName\":\"Bob\"}")), "$.id");
        // The project gives Bob the VIEWER role from the start.
        long projectId = readId(asAdmin(post("/rs/project").contentType(MediaType.APPLICATION_JSON)
            .content("{\"serverId\":1,\"title\":\"Roles\",\"description\":\"d\",\"parameterUniverseNames\":[],\"permissions\":[{\"userId\":"
                + bobId + ",\"role\":\"VIEWER\"}]}")), "$.id");

        MockHttpSession bob = login("bob", "bob-pass");
        // A viewer may read the project.
        mvc.perform(get("/rs/project/" + projectId).session(bob)).andExpect(status().isOk())
            .andExpect(jsonPath("$.title").value("Roles"));
        // The same update body is reused below. Its only "[]" is the permissions list, which the
        // admin's request replaces.
        String update = "{\"id\":" + projectId + ",\"title\":\"Renamed\",\"description\":\"d\",\"permissions\":[]}";
        // A viewer may not change the project.
        mvc.perform(put("/rs/project").session(bob).contentType(MediaType.APPLICATION_JSON).content(update))
            .andExpect(status().isForbidden());

        // The admin renames the project and promotes Bob to MANAGER in one update.
        asAdmin(put("/rs/project").contentType(MediaType.APPLICATION_JSON).content(update.replace("[]",
                "[{\"userId\":" + bobId + ",\"role\":\"MANAGER\"}]")))
            .andExpect(status().isOk()).andExpect(jsonPath("$.title").value("Renamed"));
        // JsonPath returns small ids as Integer, so the id is compared after a cast to int.
        List<Integer> members = read(asAdmin(get("/rs/project/" + projectId + "/users")), "$[*].id");
        assertThat(members).contains((int) bobId);
        // As MANAGER, Bob may now send the same update that was refused before.
        mvc.perform(put("/rs/project").session(bob).contentType(MediaType.APPLICATION_JSON).content(update))
            .andExpect(status().isOk());

        // After deletion the project no longer appears in the list.
        asAdmin(delete("/rs/project/" + projectId)).andExpect(status().isOk());
        List<Integer> projects = read(asAdmin(get("/rs/project")), "$.projects[*].id");
        assertThat(projects).doesNotContain((int) projectId);
    }
}
