/*
 * Runs the collaboration controller's endpoints through MockMvc with the admin and dev sessions
 * from ServiceTestBase, checking each JSON reply and also its effect on disk, in the DAO and in
 * the commit tables. The assertions rely on a fixture repository repo whose project P1 has a main
 * branch holding readme.txt, Order.bpm and schemas/order.xsd in one commit with the message
 * "shared". Tests that commit a change lock the file first. Where a later step would be blocked by
 * locks, the test releases them through the designer's unlock endpoint. Three private helpers
 * build expected maps, find a repository in the admin's list and commit new readme content.
 */
package com.selnoto.collaboration.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.web.util.NestedServletException;

public class WIControllerTest extends ServiceTestBase {

    /**
     * Builds a map from alternating names and values, so map("id", "admin", "displayName", "x")
     * has two keys. An odd number of arguments throws ArrayIndexOutOfBoundsException on the last
     * name. A name that is not a String throws ClassCastException. A repeated name keeps its later
     * value.
     */
    private static Map<String, Object> map(Object... namesAndValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            map.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Asks the admin's fetchRepositories again on every call, so the result reflects the current
     * state. It returns the first entry whose repoName equals name, or null when none does; a null
     * name throws NullPointerException.
     */
    private Map<?, ?> repository(String name) throws Exception {
        for (Object repository : (List<?>) manager(admin, "/fetchRepositories").get("repositories")) {
            if (name.equals(((Map<?, ?>) repository).get("repoName"))) {
                return (Map<?, ?>) repository;
            }
        }
        return null;
    }

    private void modifyReadme(String message, String content) throws Exception {
        // The manifest marks readme.txt as modified, and the zip carries its new content.
        commit(repo, message, "{\"modified\":[\"readme.txt\"]}", zip("readme.txt", content));
    }

    @Test
    public void createRepositoryIsForAdminsAndRefusesATakenName() throws Exception {
        assertTrue(file("").isDirectory());
        // The fixture repository's own name is already taken, so creating it again is refused
        // before any folder work.
        assertEquals(message("repo.already.in.database"), manager(admin, "/createRepository").get("error"));
        // A fresh name still fails for dev because only admins may create repositories. The check
        // on the next line shows that nothing was made.
        assertEquals(message("user.not.allowed"), json(mvc.perform(post("/createRepository").session(dev)
                .param("repoName", "new-" + repo))).get("error"));
        assertNull(repository("new-" + repo));
    }

    @Test
    public void fetchRepositoriesGivesCountsCreatorAndDisplayNames() throws Exception {
        share("P2", "main", PROJECT);
        lock("[\"readme.txt\"]");
        modifyReadme("second", "v2");
        Map<String, Object> response = manager(admin, "/fetchRepositories");
        Map<?, ?> repository = repository(repo);
        // P2 is shared into the same repository, so projectCount goes from 1 to 2.
        assertEquals(2, repository.get("projectCount"));
        assertEquals(1, repository.get("contributorCount"));
        assertEquals("admin", repository.get("createdBy"));
        // The user list pairs each id with its display name from the user service.
        assertTrue(((List<?>) response.get("user")).contains(map("id", "admin", "displayName",
                "Repository Administrator")));
    }

    @Test
    public void deleteRepositoryIsForAdminsAndWaitsForTheLocks() throws Exception {
        lock("[\"readme.txt\"]");
        // One locked file is enough to block the deletion, and it is reported with the
        // repository-level message.
        assertEquals(message("repository.files.locked"), manager(admin, "/deleteRepository").get("error"));
        designer("/unlock.do", "branch", "main", "workspaceId", repo, "files", "[\"readme.txt\"]");
        // This runs only after the unlock, so dev's refusal can come only from the role check, not
        // from the lock check.
        assertEquals(message("user.not.allowed"), manager(dev, "/deleteRepository").get("error"));

        assertEquals(message("repo.deleted.successfully"), manager(admin, "/deleteRepository").get("message"));
        // A successful delete clears everything: the folder on disk, the admin's list, the DAO
        // rows and the designer's branch list.
        assertFalse(file("").exists());
        assertNull(repository(repo));
        assertEquals(Collections.emptyList(), dao.fetchResources(repo, "P1", "main"));
        assertEquals(Collections.emptyList(), json(designer("/fetchBranches.do")).get("branches"));
    }

    @Test
    public void fetchProjectsAndFetchProjectGiveTheProjectsAndBranches() throws Exception {
        share("P1", "feature", PROJECT);
        Map<String, Object> response = manager(dev, "/fetchProjects");
        Map<?, ?> project = (Map<?, ?>) ((List<?>) response.get("projects")).get(0);
        assertEquals("P1", project.get("projectName"));
        // Sharing branch feature into P1 gives it two branches beside main.
        assertEquals(2, project.get("branchCount"));
        assertEquals(1, project.get("contributorCount"));
        assertEquals(Arrays.asList(map("id", "dev", "displayName", "Process Developer")), response.get("user"));
        // The branches come back as a list in the order feature, main.
        assertEquals(map("P1", Arrays.asList("feature", "main")), manager(dev, "/fetchProject").get("project"));
        // The fixture repository has no P2 in this test, so the lookup reports that the project
        // does not exist.
        assertEquals(message("project.not.exist"), json(mvc.perform(post("/fetchProject").session(dev)
                .param("repoName", repo).param("projectName", "P2"))).get("error"));
    }

    @Test
    public void updateDescriptionIsReadBackWithTheContributors() throws Exception {
        assertEquals(message("description.updated.successful"),
                manager(dev, "/updateDescription", "description", "Order handling").get("message"));
        Map<String, Object> info = manager(dev, "/fetchProjectInfo");
        assertEquals("Order handling", info.get("description"));
        // dev is the only contributor listed for the fixture project.
        assertEquals(Arrays.asList("dev"), info.get("contributors"));
    }

    @Test
    public void deleteProjectWaitsForTheLocksAndRemovesEverything() throws Exception {
        lock("[\"readme.txt\"]");
        modifyReadme("second", "v2");
        // The tag on the head commit lets the checks below prove that tags are removed with the
        // project.
        designer("/createTag.do", "branch", "main", "tagName", "v1", "description", "", "commitId",
                headCommit("main"));
        // A lock held in the project blocks its deletion with the project-level message.
        assertEquals(message("project.files.locked"), manager(dev, "/deleteProject").get("error"));
        designer("/unlock.do", "branch", "main", "workspaceId", repo, "files", "[\"readme.txt\"]");

        assertEquals(message("project.deleted.successfully"), manager(dev, "/deleteProject").get("message"));
        assertFalse(file("P1").exists());
        assertEquals(Collections.emptyList(), manager(dev, "/fetchProjects").get("projects"));
        assertEquals(Collections.emptyList(), manager(dev, "/fetchTags").get("tags"));
        assertEquals(0, manager(dev, "/fetchCommitCount", "branch", "main").get("totalCommits"));
        assertEquals(Collections.emptyList(), dao.fetchResources(repo, "P1", "main"));
        // Counts commit-detail rows whose COMMIT_ID has no matching COLLAB_COMMIT row. Zero means
        // the delete left no orphaned details behind.
        assertEquals(0, queryForInt("select count(*) from COLLAB_COMMIT_DETAIL d where not exists "
                + "(select 1 from COLLAB_COMMIT c where c.commitId = d.COMMIT_ID)"));
    }

    @Test
    public void deleteBranchesRemovesTheBranchAndItsCommits() throws Exception {
        share("P1", "feature", PROJECT);
        String featureCommit = headCommit("feature");
        // The tag points at the feature branch's head commit, so it can be checked to outlive the
        // branch.
        designer("/createTag.do", "branch", "feature", "tagName", "f1", "description", "", "commitId", featureCommit);
        Map<?, ?> branches = (Map<?, ?>) manager(dev, "/fetchBranches").get("branches");
        assertEquals(new HashSet<String>(Arrays.asList("feature", "main")), branches.keySet());
        // createdBy comes from the user who shared the branch.
        assertEquals("dev", ((Map<?, ?>) branches.get("feature")).get("createdBy"));

        assertEquals(message("branch.deleted.successfully"),
                manager(dev, "/deleteBranches", "branches[]", "feature").get("message"));
        assertEquals(Collections.singleton("main"), ((Map<?, ?>) manager(dev, "/fetchBranches")
                .get("branches")).keySet());
        assertFalse(file("P1/feature").exists());
        // A branch's commits are kept under P1/commits/<commitId>, and deleting the branch removes
        // them too.
        assertFalse(file("P1/commits/" + featureCommit).exists());
        assertTrue(file("P1/main/readme.txt").exists());
        // The f1 tag is still listed, so tags are not removed with the branch they point into.
        assertEquals("f1", ((Map<?, ?>) ((List<?>) manager(dev, "/fetchTags").get("tags")).get(0)).get("tagName"));
        // Deleting a branch that is already gone is an error, not a silent no-op.
        assertEquals(message("branch.deletion.failed"),
                manager(dev, "/deleteBranches", "branches[]", "feature").get("error"));
    }

    @Test
    public void fetchResourcesListsAFolderAndFetchResourceFindsOne() throws Exception {
        // The root listing maps each name to a hasChild flag. Files get just "no", and folders get
        // "yes" plus a path to pass back for their contents.
        Map<?, ?> root = (Map<?, ?>) manager(dev, "/fetchResources", "branch", "main").get("resources");
        assertEquals(map("hasChild", "no"), root.get("Order.bpm"));
        assertEquals(map("hasChild", "no"), root.get("readme.txt"));
        Map<?, ?> schemas = (Map<?, ?>) root.get("schemas");
        assertEquals("yes", schemas.get("hasChild"));
        Map<?, ?> folder = (Map<?, ?>) manager(dev, "/fetchResources", "branch", "main",
                "path", (String) schemas.get("path")).get("resources");
        assertEquals(Collections.singleton("order.xsd"), folder.keySet());
        // Passing the project folder's absolute path gives an empty map, not the root listing.
        assertEquals(Collections.emptyMap(), manager(dev, "/fetchResources", "branch", "main",
                "path", file("P1").getAbsolutePath()).get("resources"));

        Number id = (Number) manager(dev, "/fetchResource", "branch", "main", "resourceName", "readme.txt")
                .get("resource");
        // Both ids are compared as long, so the check does not depend on which Number type the
        // JSON parse produced.
        assertEquals(dao.fetchResource(repo, "P1", "main", "readme.txt").getResourceId().longValue(), id.longValue());
        assertEquals(message("resource.not.exist"),
                manager(dev, "/fetchResource", "branch", "main", "resourceName", "missing.txt").get("error"));
    }

    @Test
    public void fetchResourceLeavesOutDeletedResources() throws Exception {
        lock("[\"readme.txt\"]");
        // The manifest marks readme.txt as deleted, and the zip is empty because there is no
        // content to send.
        commit(repo, "second", "{\"deleted\":[\"readme.txt\"]}", zip());
        assertEquals(message("resource.not.exist"),
                manager(dev, "/fetchResource", "branch", "main", "resourceName", "readme.txt").get("error"));
    }

    @Test
    public void showDocumentationReadsSchemasReportsAndProcessFolders() throws Exception {
        // The docs branch holds one file of each kind the endpoint reads: a WSDL documentation
        // element, a report's description property, and a process folder with a properties-format
        // documentation.xml.
        share("P1", "docs", zip("orders.wsdl", "<definitions><documentation>Order service</documentation>"
                + "</definitions>", "monthly.rptdesign", "<report><html-property name=\"description\">"
                + "Monthly orders</html-property></report>", "Order.bpm/", "Order.bpm/documentation.xml",
                "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">"
                + "<properties><entry key=\"author\">dev</entry></properties>", "readme.txt", "v1"));
        assertEquals("Order service", documentation("orders.wsdl"));
        assertEquals("Monthly orders", documentation("monthly.rptdesign"));
        // A process folder's documentation comes back as a map of its property entries, not as
        // text.
        assertEquals(map("author", "dev"), documentation("Order.bpm"));
        assertNull(documentation("readme.txt"));
        // A relative path that climbs out of the docs branch into main gives null.
        assertNull(documentation("../main/schemas/order.xsd"));
    }

    private Object documentation(String resourceName) throws Exception {
        return manager(dev, "/showDocumentation", "branch", "docs", "resourceName", resourceName).get("documentation");
    }

    private String svg(String resourceName) throws Exception {
        // Returns the raw response body, because this endpoint answers with SVG or XML rather than
        // JSON.
        return mvc.perform(post("/showSVG").session(dev).param("repoName", repo).param("projectName", "P1")
                .param("branch", "main").param("resourceName", resourceName)).andReturn().getResponse()
                .getContentAsString();
    }

    @Test
    public void showSVGGivesTheProcessImageOrAMessage() throws Exception {
        assertEquals("<svg/>", svg("Order.bpm"));
        lock("[\"Order.bpm\"]");
        // The new Invoice.bpm folder holds only its process file and no image, which is the case
        // that triggers the svg.not.exist message.
        commit(repo, "second", "{\"new\":[\"Invoice.bpm\"]}", zip("Invoice.bpm/", "Invoice.bpm/Invoice.bpm", "<p/>"));
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><message>" + message("svg.not.exist") + "</message>",
                svg("Invoice.bpm"));
        // The missing name is XML-escaped inside the message, so "<1>" appears as "&lt;1&gt;".
        assertTrue(svg("Missing<1>.bpm").contains("<message>Missing&lt;1&gt;.bpm " + message("file.not.exist.in.file.system")));
    }

    @Test
    public void commitQueriesGiveTheBranchesAndTheUsersCommits() throws Exception {
        String shared = headCommit("main");
        lock("[\"readme.txt\"]");
        modifyReadme("second", "v2");

        List<?> commits = (List<?>) manager(dev, "/fetchCommits", "branch", "main", "start", "0", "max", "10")
                .get("commits");
        // Commits come newest first: "second" before the fixture's "shared".
        assertEquals(Arrays.asList("second", "shared"), Arrays.asList(((Map<?, ?>) commits.get(0))
                .get("commitMessage"), ((Map<?, ?>) commits.get(1)).get("commitMessage")));
        assertEquals(2, manager(dev, "/fetchCommitCount", "branch", "main").get("totalCommits"));

        Map<String, Object> resources = manager(dev, "/fetchCommitsResources", "commitId", shared);
        // Two entries for dev come back, so the user list keeps repeated ids rather than
        // collapsing them.
        assertEquals(Arrays.asList(map("id", "dev", "displayName", "Process Developer"),
                map("id", "dev", "displayName", "Process Developer")), resources.get("user"));
        List<?> names = (List<?>) ((Map<?, ?>) resources.get("commits")).get("resourceName");
        // The four names include the folder "schemas" as well as the file inside it.
        assertEquals(4, names.size());
        assertTrue(names.containsAll(Arrays.asList("Order.bpm", "readme.txt", "schemas", "schemas/order.xsd")));

        Map<?, ?> latest = (Map<?, ?>) ((List<?>) manager(dev, "/fetchCommitsBasedOnTS", "start", "0", "max", "1")
                .get("commitActivities")).get(0);
        // With start 0 and max 1, the timestamp-ordered activity feed gives the same newest commit
        // as fetchCommits.
        assertEquals(commits.get(0), latest);
        List<?> found = (List<?>) manager(dev, "/searchCommit", "commitedBy", "dev", "start", "1", "max", "5")
                .get("searchCommits");
        // start is an offset into the newest-first list. Of dev's two commits, start 1 skips
        // "second" and leaves only the shared one.
        assertEquals(1, found.size());
        assertEquals(shared, ((Map<?, ?>) found.get(0)).get("commitId"));
        assertEquals(Collections.emptyList(), manager(dev, "/searchCommit", "commitedBy", "admin", "start", "0",
                "max", "5").get("searchCommits"));
        List<?> all = (List<?>) json(mvc.perform(post("/searchCommit").session(dev).param("repoName", "")
                .param("projectName", "").param("commitedBy", "").param("start", "0").param("max", "2")))
                .get("searchCommits");
        // Blank repository, project and committer do not narrow the search. max 2 gives two
        // commits, with the older shared one second.
        assertEquals(2, all.size());
        assertEquals(shared, ((Map<?, ?>) all.get(1)).get("commitId"));
    }

    @Test
    public void locksAreListedCountedAndUnlockedByAnAdmin() throws Exception {
        lock("[\"readme.txt\",\"Order.bpm\"]");
        List<?> locks = (List<?>) manager(dev, "/fetchLocks", "branch", "main").get("lockResources");
        assertEquals(2, locks.size());
        assertEquals("dev", ((Map<?, ?>) locks.get(0)).get("lockedBy"));
        assertEquals(2, manager(dev, "/fetchLockCount", "branch", "main").get("lockResourceCount"));
        // Only an admin may release locks, even one held by the same user who is asking.
        assertEquals(message("user.not.allowed"),
                manager(dev, "/unlockResources", "branch", "main", "resourceNames[]", "readme.txt").get("error"));

        manager(admin, "/unlockResources", "branch", "main", "resourceNames[]", "readme.txt");
        // After the admin releases readme.txt, lockStatus() is expected to be 4, and 5 once
        // Order.bpm is released too.
        assertEquals(4, lockStatus());
        assertEquals(message("resource.unlocked.successfully"), manager(admin, "/unlockResources",
                "branch", "main", "resourceNames[]", "Order.bpm").get("message"));
        assertEquals(0, manager(dev, "/fetchLockCount", "branch", "main").get("lockResourceCount"));
        assertEquals(5, lockStatus());
        // A resource that is no longer locked cannot be unlocked again, and the request fails with
        // unlock.failed.
        assertEquals(message("unlock.failed"), manager(admin, "/unlockResources", "branch", "main",
                "resourceNames[]", "Order.bpm").get("error"));
    }

    @Test
    public void tagsAreListedAndDeleted() throws Exception {
        designer("/createTag.do", "branch", "main", "tagName", "v1", "description", "first", "commitId",
                headCommit("main"));
        Map<?, ?> tag = (Map<?, ?>) ((List<?>) manager(dev, "/fetchTags").get("tags")).get(0);
        assertEquals("v1", tag.get("tagName"));
        assertEquals("first", tag.get("description"));
        assertEquals("dev", tag.get("createdBy"));

        assertEquals(message("tag.deleted.successfully"), manager(dev, "/deleteTags", "tagNames[]", "v1")
                .get("message"));
        // Each tag is stored as P1/tags/<tagName>.zip, and deleting the tag removes that file.
        assertFalse(file("P1/tags/v1.zip").exists());
        assertEquals(Collections.emptyList(), manager(dev, "/fetchTags").get("tags"));
        // Deleting a tag that is already gone is reported as a failure.
        assertEquals(message("tag.deletion.failed"), manager(dev, "/deleteTags", "tagNames[]", "v1").get("error"));
    }

    @Test
    public void getCollabRolesTellsWhetherTheUserIsAnAdmin() throws Exception {
        // This endpoint is read with GET, unlike the POST calls elsewhere, and returns only the
        // admin flag.
        assertEquals(map("collabAdmin", true), json(mvc.perform(get("/getCollabRoles").session(admin))));
        assertEquals(map("collabAdmin", false), json(mvc.perform(get("/getCollabRoles").session(dev))));
    }

    @Test
    public void requestsWithoutASignedInUserAreRefused() throws Exception {
        // Without a session, createRepository answers with an error key instead of throwing, and
        // nothing is created.
        assertTrue(json(mvc.perform(post("/createRepository").param("repoName", "new-" + repo))).containsKey("error"));
        assertNull(repository("new-" + repo));
        // deleteProject without a session makes MockMvc throw NestedServletException. The
        // AssertionError from fail is not caught here, so a request that goes through fails the
        // test.
        try {
            mvc.perform(post("/deleteProject").param("repoName", repo).param("projectName", "P1"));
            fail("deleteProject ran without a signed-in user");
        } catch (NestedServletException e) {
            // P1/main is still there, so the failure came before any deletion.
            assertTrue(file("P1/main").isDirectory());
        }
    }
}
