package com.selnoto.collaboration.web;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.selnoto.tempo.security.token.TokenService;
import org.selnoto.tempo.web.SignInServlet;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selnoto.collaboration.dao.DAO;
import com.selnoto.collaboration.utils.MessageUtils;

/**
 * Runs the service as web.xml joins it: both Spring contexts, and AuthFilter in
 * front of every *.do request. Each test works in a repository of its own,
 * created by the admin user, with project P1 shared by the dev user on branch main.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextHierarchy({
        // applicationContext.xml is the parent, so the beans of collab-servlet.xml can use its
        // beans, as in the web application.
        @ContextConfiguration("file:src/main/webapp/WEB-INF/applicationContext.xml"),
        @ContextConfiguration("file:src/main/webapp/WEB-INF/collab-servlet.xml") })
public abstract class ServiceTestBase {

    /** The shared project: a process folder, a schema folder and a file */
    protected static final byte[] PROJECT = zip("Order.bpm/", "Order.bpm/Order.bpm", "<process/>",
            "Order.bpm/Order.svg", "<svg/>", "schemas/", "schemas/order.xsd",
            "<schema><annotation><documentation>Order schema</documentation></annotation></schema>",
            "readme.txt", "v1");

    @Autowired
    protected WebApplicationContext context;

    @Autowired
    protected TokenService tokenService;

    @Autowired
    protected DAO dao;

    @Autowired
    private DataSource dataSource;

    // The qualifier picks the service's own message source, so the expected texts match what the
    // handlers send.
    @Autowired
    @Qualifier("collab.messageSource")
    private ResourceBundleMessageSource messageSource;

    protected MockMvc mvc;
    protected String repo;
    protected String devToken;
    protected MockHttpSession admin;
    protected MockHttpSession dev;

    @Before
    public void createRepositoryAndShareProject() throws Exception {
        // AuthFilter is added by hand on *.do only, so .au and manager URLs reach their handlers
        // without it.
        mvc = MockMvcBuilders.webAppContextSetup(context)
                .addFilter(new DelegatingFilterProxy("authFilter", context), "*.do").build();
        // A random eight-character suffix keeps each test's repository rows and folders apart from
        // the others.
        repo = "repo-" + UUID.randomUUID().toString().substring(0, 8);
        // One token serves share, designer and commit for the whole test.
        devToken = tokenService.authenticateUser("dev", "dev");
        admin = signIn("admin");
        dev = signIn("dev");
        // The repository must exist before the share. Its answer is not checked, so a failure
        // shows up in the share.
        mvc.perform(post("/createRepository").session(admin).param("repoName", repo));
        share("P1", "main", PROJECT);
    }

    /** Signs in at the host's sign-in page, as the repository manager's user does */
    protected MockHttpSession signIn(String user) throws Exception {
        // Each test user signs in with the user name as password, as set below.
        SignInServlet signIn = new SignInServlet();
        signIn.init(new MockServletConfig(context.getServletContext()));
        MockHttpServletRequest request = new MockHttpServletRequest(context.getServletContext(), "POST", "/signIn");
        request.setParameter("userName", user);
        request.setParameter("password", user);
        signIn.service(request, new MockHttpServletResponse());
        // The session the sign-in created. The cast holds because a MockHttpServletRequest makes
        // MockHttpSession objects.
        return (MockHttpSession) request.getSession();
    }

    protected Map<String, Object> share(String project, String branch, byte[] zip) throws Exception {
        return json(mvc.perform(fileUpload("/shareProject.au").file("file", zip).param("token", devToken)
                .param("repoName", repo).param("projectName", project).param("branch", branch)
                .param("commitMessage", "shared")));
    }

    /** Posts to a designer API handler with the dev user's token, for project P1 of the test's repository */
    protected ResultActions designer(String url, String... params) throws Exception {
        // The params are added after repoName and projectName, so repeating either name sends two
        // values.
        return mvc.perform(post(url).param("token", devToken).param("repoName", repo).param("projectName", "P1")
                .params(pairs(params)));
    }

    /** Locks files of branch main for the test's workspace, named as the repository */
    protected MvcResult lock(String files) throws Exception {
        // Using the repository name as workspace id gives each test a workspace of its own.
        return designer("/lock.do", "branch", "main", "workspaceId", repo, "files", files).andReturn();
    }

    /** Commits to branch main from the test's workspace */
    protected Map<String, Object> commit(String workspaceId, String message, String files, byte[] zip)
            throws Exception {
        // Takes the workspace id so a test can commit from a workspace that holds no lock.
        return json(mvc.perform(fileUpload("/commit.au").file("file", zip).param("token", devToken)
                .param("repoName", repo).param("projectName", "P1").param("branch", "main")
                .param("workspaceId", workspaceId).param("commitMessage", message).param("files", files)));
    }

    /** The commit at the head of a branch of project P1 */
    protected String headCommit(String branch) throws Exception {
        return dao.fetchBranchDetails(repo, "P1", branch).getHeadCommit().getCommitId();
    }

    /** The number that an SQL query gives */
    protected int queryForInt(String sql, Object... args) {
        // queryForObject throws unless the query gives exactly one row. lockStatus relies on the
        // workspace having a single lock row.
        return new JdbcTemplate(dataSource).queryForObject(sql, Integer.class, args);
    }

    /** The status code of the test's workspace's lock */
    protected int lockStatus() {
        return queryForInt("select status from COLLAB_LOCK where workspaceId = ?", repo);
    }

    /** The messages file's text for a message key */
    protected String message(String key, Object... args) {
        return MessageUtils.getMessage(key, args, messageSource);
    }

    /** The entries of a zip, by their names as written, and their contents */
    protected static Map<String, String> unzip(byte[] zip) throws IOException {
        // A TreeMap sorts the names, so list assertions do not depend on the order of entries in
        // the zip. A folder entry maps to "".
        Map<String, String> entries = new TreeMap<String, String>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                // Reads only to the end of the current entry, as ZipInputStream stops there.
                entries.put(entry.getName(), IOUtils.toString(in, StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    /** Posts to a repository manager handler in the given session, for project P1 of the test's repository */
    protected Map<String, Object> manager(MockHttpSession session, String url, String... params) throws Exception {
        return json(mvc.perform(post(url).session(session).param("repoName", repo).param("projectName", "P1")
                .params(pairs(params))));
    }

    /** Request parameters from names and values, one after the other */
    protected static MultiValueMap<String, String> pairs(String... namesAndValues) {
        MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
        // Names and values must come in pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            params.add(namesAndValues[i], namesAndValues[i + 1]);
        }
        return params;
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> json(ResultActions result) throws Exception {
        MvcResult mvcResult = result.andReturn();
        return new ObjectMapper().readValue(mvcResult.getResponse().getContentAsString(), Map.class);
    }

    protected File file(String path) {
        // The property is joined without a separator, so it must end with one.
        return new File(System.getProperty("collab.repositories") + repo + "/" + path);
    }

    /** A zip of the given names and contents; a name ending with '/' is a folder and has no content */
    public static byte[] zip(String... entries) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // A name not ending with '/' takes the next argument as its content. zip("a/", "a/b",
            // "x") gives folder a/ and file a/b holding x. A trailing name with no content throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < entries.length; i++) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                if (!entries[i].endsWith("/")) {
                    zip.write(entries[++i].getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            // ByteArrayOutputStream does not fail, but the checked IOException must still be
            // handled.
            throw new IllegalStateException(e);
        }
        // Read only after the try closes the stream, because closing writes the zip's central
        // directory.
        return bytes.toByteArray();
    }
}
