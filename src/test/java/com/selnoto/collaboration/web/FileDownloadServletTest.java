/*
 * Calls FileDownloadServlet.doGet directly with a mock request and response, in the repository
 * that ServiceTestBase sets up. It checks that a branch resource or a tag zip is served with its
 * content type, and that nothing is served for paths that climb out of the branch or do not exist.
 */
package com.selnoto.collaboration.web;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class FileDownloadServletTest extends ServiceTestBase {

    /**
     * Turns name/value pairs into single-valued request parameters and runs a newly built servlet
     * for each call.
     */
    private MockHttpServletResponse download(String... params) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/download");
        request.setParameters(pairs(params).toSingleValueMap());
        MockHttpServletResponse response = new MockHttpServletResponse();
        new FileDownloadServlet().doGet(request, response);
        return response;
    }

    @Test
    public void downloadGivesAResourceOrATagWithItsContentType() throws Exception {
        MockHttpServletResponse schema = download("repoName", repo, "projectName", "P1", "branchName", "main",
                "resourceName", "schemas/order.xsd");
        // The .xsd file is served as text/xml, with content equal to the shared zip's entry.
        assertEquals("text/xml", schema.getContentType());
        assertEquals(unzip(PROJECT).get("schemas/order.xsd"), schema.getContentAsString());

        // A tag is first made at the head commit through the API. The download then names it with
        // its .zip ending in the tagName parameter.
        designer("/createTag.do", "branch", "main", "tagName", "v1", "description", "", "commitId",
                headCommit("main"));
        MockHttpServletResponse tag = download("repoName", repo, "projectName", "P1", "tagName", "v1.zip");
        assertEquals("application/zip", tag.getContentType());
        assertEquals("v1", unzip(tag.getContentAsByteArray()).get("readme.txt"));
    }

    @Test
    public void downloadGivesNothingOutsideTheRepository() throws Exception {
        // Each bad request leaves the response body empty. The three cases are a resource path
        // reaching into the commits folder, a branch name of .., and a file that does not exist.
        assertEquals(0, download("repoName", repo, "projectName", "P1", "branchName", "main",
                "resourceName", "../commits/" + headCommit("main") + "/readme.txt").getContentAsByteArray().length);
        assertEquals(0, download("repoName", repo, "projectName", "P1", "branchName", "..",
                "resourceName", "main/readme.txt").getContentAsByteArray().length);
        assertEquals(0, download("repoName", repo, "projectName", "P1", "branchName", "main",
                "resourceName", "missing.txt").getContentAsByteArray().length);
    }
}
