/*
 * Drives the designer-facing HTTP API end to end through MockMvc on top of ServiceTestBase. That
 * base gives each test its own repository with project P1 shared on branch main, holding
 * Order.bpm, schemas/order.xsd and readme.txt with content v1. The tests cover login and token
 * checks, sharing, listing, zipped fetches, locking and unlocking, commits, history paging,
 * resetting the head and tagging. The .au paths take credentials or a token in the request, while
 * *.do paths pass through AuthFilter first. Many tests lock files first, because a commit is
 * accepted only for files the committing workspace holds.
 */
package com.selnoto.collaboration.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.selnoto.collaboration.model.Resource;
import com.selnoto.collaboration.service.DesignerService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.test.web.servlet.MvcResult;

public class DesignerControllerTest extends ServiceTestBase {

    @Autowired
    @Qualifier("collab.designerService")
    private DesignerService designerService;

    /**
     * Posts a user name and password as form parameters and parses the JSON answer. Used for both
     * testConnection.au and authenticate.au.
     */
    private Map<String, Object> postCredentials(String url, String user, String password) throws Exception {
        return json(mvc.perform(post(url).param("userName", user).param("password", password)));
    }

    @Test
    public void testConnectionAcceptsOnlyCollabUsersWithTheirPassword() throws Exception {
        // testConnection only checks the credentials, so a successful answer carries no token,
        // unlike authenticate.au.
        Map<String, Object> developer = postCredentials("/testConnection.au", "dev", "dev");
        assertEquals(true, developer.get("status"));
        assertFalse(developer.containsKey("token"));
        assertEquals(true, postCredentials("/testConnection.au", "admin", "admin").get("status"));
        // guest signs in with a valid password but is refused with user.not.allowed, while dev
        // with a wrong password gets a plain false status.
        assertEquals(message("user.not.allowed"), postCredentials("/testConnection.au", "guest", "guest").get("message"));
        assertEquals(false, postCredentials("/testConnection.au", "dev", "wrong").get("status"));
    }

    @Test
    public void authenticateGivesATokenThatTheDoRequestsTake() throws Exception {
        Map<String, Object> response = postCredentials("/authenticate.au", "dev", "dev");
        assertEquals(true, response.get("status"));
        // The token from authenticate.au is accepted by AuthFilter on a .do request.
        mvc.perform(post("/fetchBranches.do").param("token", (String) response.get("token"))
                .param("repoName", repo).param("projectName", "P1")).andExpect(status().isOk());
        assertEquals(message("user.not.allowed"), postCredentials("/authenticate.au", "guest", "guest").get("message"));
        assertEquals(false, postCredentials("/authenticate.au", "dev", "wrong").get("status"));
    }

    @Test
    public void authFilterRefusesMissingUnknownAndNonCollabTokens() throws Exception {
        // Without a token AuthFilter answers 400. An unknown token, or a valid token of guest,
        // gets 401.
        mvc.perform(post("/fetchRepoNames.do")).andExpect(status().isBadRequest());
        mvc.perform(post("/fetchRepoNames.do").param("token", "unknown")).andExpect(status().isUnauthorized());
        mvc.perform(post("/fetchRepoNames.do").param("token", tokenService.authenticateUser("guest", "guest")))
                .andExpect(status().isUnauthorized());
    }

    @Test
    public void fetchRepoNamesListsTheActiveRepositories() throws Exception {
        List<?> names = (List<?>) json(designer("/fetchRepoNames.do")).get("repoNames");
        assertTrue(names.contains(repo));
    }

    @Test
    public void shareProjectRecordsTheBranchItsFirstCommitAndTheResources() throws Exception {
        // Relies on the share done in the setup, which unpacked the zip into P1/main.
        assertEquals("<svg/>", FileUtils.readFileToString(file("P1/main/Order.bpm/Order.svg"), StandardCharsets.UTF_8));
        // Files inside the process folder Order.bpm are not recorded as resources, but the folder
        // is. schemas is recorded both as a folder and through its file.
        assertEquals(Arrays.asList("Order.bpm", "readme.txt", "schemas", "schemas/order.xsd"), resourceNames());
        String headCommit = headCommit("main");
        // The first commit also stores a copy of the files under P1/commits/ followed by the
        // commit id.
        assertTrue(file("P1/commits/" + headCommit + "/schemas/order.xsd").isFile());

        // Sharing the same branch again is refused, and sharing another branch of the same project
        // is accepted. A repository name not in the database is refused with its own message.
        assertEquals(message("branch.already.exists"), share("P1", "main", PROJECT).get("message"));
        assertEquals(true, share("P1", "second", PROJECT).get("status"));
        // Changing the field affects only this test, since the setup assigns a fresh name before
        // each test.
        repo = "unknown-" + repo;
        assertEquals(message("repo.not.in.database"), share("P1", "main", PROJECT).get("message"));
    }

    private List<String> resourceNames() throws Exception {
        List<String> names = new ArrayList<String>();
        // Reads straight from the DAO rather than through the API. The names are sorted because
        // the DAO's order is not relied on.
        for (Resource resource : dao.fetchResources(repo, "P1", "main")) {
            names.add(resource.getResourceName());
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void fetchProjectListGivesTheProjectsWithTheirBranches() throws Exception {
        // The fresh repository holds only P1, so the list has one entry, showing branch main and
        // its sharer dev.
        List<?> projects = (List<?>) json(designer("/fetchProjectList.do")).get("projectList");
        Map<?, ?> project = (Map<?, ?>) projects.get(0);
        assertEquals(1, projects.size());
        assertEquals("P1", project.get("projectName"));
        assertEquals("main", project.get("branch"));
        assertEquals("dev", project.get("createdBy"));
    }

    @Test
    public void fetchBranchesGivesTheBranchNames() throws Exception {
        share("P1", "feature", PROJECT);
        // Expected in the order feature, then main.
        assertEquals(Arrays.asList("feature", "main"), json(designer("/fetchBranches.do")).get("branches"));
    }

    @Test
    public void fetchProjectZipsTheBranch() throws Exception {
        // The zip's entries are prefixed with the branch name. unzip keeps them in a TreeMap, so
        // the key order is sorted and can be compared to a list. An unknown branch gives a JSON
        // failure instead of a zip.
        MvcResult result = designer("/fetchProject.do", "branch", "main").andReturn();
        assertEquals("application/zip", result.getResponse().getContentType());
        Map<String, String> entries = unzip(result.getResponse().getContentAsByteArray());
        assertEquals(Arrays.asList("main/Order.bpm/Order.bpm", "main/Order.bpm/Order.svg", "main/readme.txt",
                "main/schemas/order.xsd"), new ArrayList<String>(entries.keySet()));
        assertEquals("v1", entries.get("main/readme.txt"));
        assertEquals(false, json(designer("/fetchProject.do", "branch", "unknown")).get("status"));
    }

    @Test
    public void lockZipsTheFilesAndRefusesLockedOrUnknownOnes() throws Exception {
        // Locking a folder such as Order.bpm puts all of its files in the zip. schemas/order.xsd,
        // which was not asked for, is left out.
        MvcResult locked = lock("[\"readme.txt\",\"Order.bpm\"]");
        assertEquals(Arrays.asList("main/Order.bpm/Order.bpm", "main/Order.bpm/Order.svg", "main/readme.txt"),
                new ArrayList<String>(unzip(locked.getResponse().getContentAsByteArray()).keySet()));

        // A second workspace asking for an already locked file is refused. The message names only
        // the files already locked, here readme.txt.
        Map<String, Object> again = json(designer("/lock.do", "branch", "main", "workspaceId", "other",
                "files", "[\"schemas/order.xsd\",\"readme.txt\"]"));
        assertEquals(message("files.already.locked", Arrays.asList("readme.txt")), again.get("message"));
        // A name that is not a resource is refused with files.do.not.exist.
        assertEquals(message("files.do.not.exist"), json(designer("/lock.do", "branch", "main",
                "workspaceId", "other", "files", "[\"missing.txt\"]")).get("message"));
    }

    /**
     * The lock helper uses the repository name as the workspace id, so passing repo asks for this
     * test's own workspace.
     */
    private List<?> lockedResources(String workspaceId) throws Exception {
        return (List<?>) json(designer("/lockedResourceList.do", "branch", "main", "workspaceId", workspaceId))
                .get("lockResources");
    }

    @Test
    public void lockedResourceListGivesTheWorkspacesLockedFiles() throws Exception {
        lock("[\"readme.txt\"]");
        designer("/lock.do", "branch", "main", "workspaceId", "other", "files", "[\"Order.bpm\"]");
        // Order.bpm is locked by workspace other, so only readme.txt is listed for the test's
        // workspace.
        assertEquals(Arrays.asList("readme.txt"), lockedResources(repo));
    }

    @Test
    public void unlockReleasesTheFilesAndEndsTheEmptyLock() throws Exception {
        lock("[\"readme.txt\",\"Order.bpm\"]");

        designer("/unlock.do", "branch", "main", "workspaceId", repo, "files", "[\"readme.txt\"]");
        assertEquals(Arrays.asList("Order.bpm"), lockedResources(repo));
        // Status codes are read straight from COLLAB_LOCK. The lock has 4 while it still holds
        // Order.bpm, and 5 once its last file is released.
        assertEquals(4, lockStatus());

        designer("/unlock.do", "branch", "main", "workspaceId", repo, "files", "[\"Order.bpm\"]");
        assertEquals(Collections.emptyList(), lockedResources(repo));
        assertEquals(5, lockStatus());
    }

    @Test
    public void commitRecordsTheChangesAndMovesTheHead() throws Exception {
        lock("[\"readme.txt\",\"schemas/order.xsd\",\"Order.bpm\"]");
        // The files JSON lists paths by change kind, and a rename is written as old>>new. The zip
        // carries the new and changed content; the deleted schema is not in it.
        Map<String, Object> response = commit(repo, "second", "{\"modified\":[\"readme.txt\"],\"new\":[\"notes.txt\"],"
                + "\"deleted\":[\"schemas/order.xsd\"],\"renamed\":[\"Order.bpm>>Invoice.bpm\"]}",
                zip("readme.txt", "v2", "notes.txt", "new", "Invoice.bpm/", "Invoice.bpm/Invoice.bpm", "<process/>"));

        assertEquals(true, response.get("status"));
        assertEquals("v2", FileUtils.readFileToString(file("P1/main/readme.txt"), StandardCharsets.UTF_8));
        assertTrue(file("P1/main/notes.txt").isFile());
        assertTrue(file("P1/main/Invoice.bpm/Invoice.bpm").isFile());
        assertFalse(file("P1/main/schemas/order.xsd").exists());
        // The renamed folder's old path is gone from the branch.
        assertFalse(file("P1/main/Order.bpm").exists());
        // Only readme.txt, the modified file, stays locked. The deleted schema and the renamed
        // folder no longer appear among the workspace's locks.
        assertEquals(Arrays.asList("readme.txt"), lockedResources(repo));

        // A page of one starting at offset 0 gives the newest commit, whose id must now be the
        // branch head.
        Map<?, ?> newest = (Map<?, ?>) commits(0, 1).get(0);
        assertEquals("second", newest.get("commitMessage"));
        assertEquals(newest.get("commitId"), headCommit("main"));
        // The resource is found in the database under its new name.
        assertNotNull(dao.fetchResource(repo, "P1", "main", "Invoice.bpm"));
    }

    @Test
    public void commitIsRefusedForFilesNotLockedByTheWorkspace() throws Exception {
        // Workspace other holds readme.txt, so this workspace's commit of it is refused. A commit
        // naming Order.bpm, which this workspace has not locked, is refused as well.
        designer("/lock.do", "branch", "main", "workspaceId", "other", "files", "[\"readme.txt\"]");
        String files = "{\"modified\":[\"readme.txt\"]}";
        assertEquals(false, commit(repo, "second", files, zip("readme.txt", "v2")).get("status"));
        assertEquals(false, commit(repo, "second", "{\"modified\":[\"Order.bpm\"]}", zip("readme.txt", "v2"))
                .get("status"));
        // Neither refused commit changed the file or added history beyond the share commit.
        assertEquals("v1", FileUtils.readFileToString(file("P1/main/readme.txt"), StandardCharsets.UTF_8));
        assertEquals(1, commits(0, 10).size());
    }

    @Test
    public void commitTakesNoModifiedOrRenamedList() throws Exception {
        lock("[\"readme.txt\"]");
        // Calls the service directly so that two of the change lists can be null; only the
        // deletion of readme.txt is given.
        designerService.commit(devToken, repo, "P1", "main", null, new ArrayList<String>(), null,
                new ArrayList<String>(Arrays.asList("readme.txt")), null, "delete", repo);
        assertFalse(file("P1/main/readme.txt").exists());
        assertEquals(Arrays.asList("delete", "shared"), commitMessages());
    }

    /** A page of branch main's commits, as fetchCommits.do gives them */
    private List<?> commits(int start, int max) throws Exception {
        // start is the offset and max the page size, as the paging test below shows.
        return (List<?>) json(designer("/fetchCommits.do", "branch", "main", "start", String.valueOf(start),
                "max", String.valueOf(max))).get("commits");
    }

    private List<String> commitMessages() throws Exception {
        List<String> messages = new ArrayList<String>();
        for (Object commit : commits(0, 10)) {
            messages.add((String) ((Map<?, ?>) commit).get("commitMessage"));
        }
        return messages;
    }

    @Test
    public void fetchCommitsPagesTheCommitsNewestFirst() throws Exception {
        lock("[\"readme.txt\"]");
        commit(repo, "second", "{\"modified\":[\"readme.txt\"]}", zip("readme.txt", "v2"));
        commit(repo, "third", "{\"modified\":[\"readme.txt\"]}", zip("readme.txt", "v3"));
        // Newest first: each new commit appears ahead of the earlier ones.
        assertEquals(Arrays.asList("third", "second", "shared"), commitMessages());
        // start 1 and max 1 skip the newest commit and return exactly one.
        List<?> page = commits(1, 1);
        assertEquals(1, page.size());
        assertEquals("second", ((Map<?, ?>) page.get(0)).get("commitMessage"));
    }

    /**
     * Finds a commit id by its message among the ten newest commits; returns null if none matches.
     */
    private String commitId(String message) throws Exception {
        for (Object commit : commits(0, 10)) {
            if (message.equals(((Map<?, ?>) commit).get("commitMessage"))) {
                return (String) ((Map<?, ?>) commit).get("commitId");
            }
        }
        return null;
    }

    @Test
    public void resetHeadRestoresTheBranchAsOfTheCommit() throws Exception {
        lock("[\"readme.txt\",\"schemas/order.xsd\"]");
        commit(repo, "second", "{\"modified\":[\"readme.txt\"]}", zip("readme.txt", "v2"));
        commit(repo, "third", "{\"modified\":[\"readme.txt\"],\"new\":[\"notes.txt\"],"
                + "\"deleted\":[\"schemas/order.xsd\"]}", zip("readme.txt", "v3", "notes.txt", "new"));
        // Unlocking readme.txt first matters, since a reset is refused while a file changed by a
        // later commit is locked (see the next test). schemas/order.xsd was deleted by the third
        // commit and no longer holds a lock.
        designer("/unlock.do", "branch", "main", "workspaceId", repo, "files", "[\"readme.txt\"]");

        // Resetting to second returns the branch as a zip and rewrites P1/main. readme.txt goes
        // back to v2, notes.txt (added later) is removed and schemas/order.xsd (deleted later)
        // comes back. The third commit leaves the history and second becomes the head.
        MvcResult result = designer("/resetHead.do", "branch", "main", "workspaceId", repo,
                "commitId", commitId("second")).andReturn();

        Map<String, String> entries = unzip(result.getResponse().getContentAsByteArray());
        assertEquals("v2", entries.get("main/readme.txt"));
        assertFalse(entries.containsKey("main/notes.txt"));
        assertTrue(entries.containsKey("main/schemas/order.xsd"));
        assertEquals("v2", FileUtils.readFileToString(file("P1/main/readme.txt"), StandardCharsets.UTF_8));
        assertFalse(file("P1/main/notes.txt").exists());
        assertEquals(Arrays.asList("second", "shared"), commitMessages());
        assertEquals(commitId("second"), headCommit("main"));
    }

    @Test
    public void resetHeadIsRefusedWhileALaterCommitsFileIsLocked() throws Exception {
        lock("[\"readme.txt\"]");
        commit(repo, "second", "{\"modified\":[\"readme.txt\"]}", zip("readme.txt", "v2"));
        // readme.txt, changed by commit second, is still locked, so resetting to shared is refused
        // and neither the files nor the history change.
        Map<String, Object> response = json(designer("/resetHead.do", "branch", "main", "workspaceId", repo,
                "commitId", commitId("shared")));
        assertEquals(false, response.get("status"));
        assertEquals("v2", FileUtils.readFileToString(file("P1/main/readme.txt"), StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("second", "shared"), commitMessages());
    }

    @Test
    public void createTagZipsTheBranchAsOfTheCommit() throws Exception {
        lock("[\"readme.txt\",\"schemas/order.xsd\"]");
        commit(repo, "second", "{\"modified\":[\"readme.txt\"],\"new\":[\"notes.txt\"],"
                + "\"deleted\":[\"schemas/order.xsd\"]}", zip("readme.txt", "v2", "notes.txt", "new"));

        // Tags the shared commit, not the head. The tag zip therefore holds content v1 and the
        // later-deleted schema, while the branch keeps v2.
        Map<String, Object> response = json(designer("/createTag.do", "branch", "main", "tagName", "v1",
                "description", "first release", "commitId", commitId("shared")));

        assertEquals(true, response.get("status"));
        // Tag zip entries have no branch prefix, unlike fetchProject's. Only the zip is left under
        // P1/tags, with no unpacked v1 folder.
        Map<String, String> entries = unzip(FileUtils.readFileToByteArray(file("P1/tags/v1.zip")));
        assertEquals(Arrays.asList("Order.bpm/Order.bpm", "Order.bpm/Order.svg", "readme.txt", "schemas/order.xsd"),
                new ArrayList<String>(entries.keySet()));
        assertEquals("v1", entries.get("readme.txt"));
        assertFalse(new File(file("P1/tags"), "v1").exists());
        assertEquals("v2", FileUtils.readFileToString(file("P1/main/readme.txt"), StandardCharsets.UTF_8));

        // Four refusals follow: a reused tag name, an empty name, an unknown branch (answered with
        // a fixed text rather than a message key), and a name that climbs out of the tags folder.
        assertEquals(message("tag.name.already.exist"), json(designer("/createTag.do", "branch", "main",
                "tagName", "v1", "description", "", "commitId", commitId("second"))).get("message"));
        assertEquals(message("tag.name.not.defined"), json(designer("/createTag.do", "branch", "main",
                "tagName", "", "description", "", "commitId", commitId("second"))).get("message"));
        assertEquals("Branch does not exist", json(designer("/createTag.do", "branch", "none",
                "tagName", "v2", "description", "", "commitId", commitId("second"))).get("message"));
        assertEquals(message("tag.name.not.valid"), json(designer("/createTag.do", "branch", "main",
                "tagName", "../v3", "description", "", "commitId", commitId("second"))).get("message"));
        // The ../v3 name would have put the zip at P1/v3.zip; nothing is written there.
        assertFalse(file("P1/v3.zip").exists());
    }
}
