/*
 * Exercises FileUtil.writeFile, which unpacks a zip stream into a branch folder and returns the
 * names it records, and FileUtil.renameDirectory. Each test works in a fresh JUnit temporary
 * folder, so tests share no files.
 */
package com.selnoto.collaboration.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selnoto.collaboration.exception.ProcessingException;
import com.selnoto.collaboration.web.ServiceTestBase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Which files a share or a commit writes and records as resources.
 */
public class FileUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A zip of the given names and contents, as ServiceTestBase.zip makes it */
    private static ByteArrayInputStream zip(String... entries) {
        // Entries alternate name and content; a name ending in '/' is a folder and takes no
        // content.
        return new ByteArrayInputStream(ServiceTestBase.zip(entries));
    }

    @Test
    public void writeFileRecordsFilesAndFoldersButNotTheFilesOfAProcessOrRuleFolder() throws Exception {
        String branch = folder.getRoot().getPath() + "/main";
        // Files inside the .bpm, .bre and .sql folders are written to disk but not listed; the
        // folders themselves are. pkg/b.xsd is a plain file whose content is the text "pkg/b.xsd",
        // as the next assertion checks.
        assertEquals(Arrays.asList("a.txt", "pkg", "pkg/b.xsd", "Order.bpm", "Rule.bre", "Query.sql"),
                FileUtil.writeFile(branch, zip("a.txt", "a", "pkg/", "pkg/b.xsd", "pkg/b.xsd", "Order.bpm/",
                        "Order.bpm/Order.svg", "<svg/>", "Rule.bre/", "Rule.bre/Rule.bre", "<rule/>", "Query.sql/",
                        "Query.sql/q.sql", "select 1")));
        assertEquals("pkg/b.xsd", FileUtils.readFileToString(new File(branch, "pkg/b.xsd"), StandardCharsets.UTF_8));
        assertTrue(new File(branch, "Order.bpm/Order.svg").isFile());
    }

    @Test
    public void writeFileReplacesAProcessFolderWholeAndKeepsOtherFolders() throws Exception {
        String branch = folder.getRoot().getPath();
        // The second write goes into the same branch. The process folder Order.bpm loses old.svg,
        // while pkg keeps old.xsd beside new.xsd.
        FileUtil.writeFile(branch, zip("Order.bpm/", "Order.bpm/old.svg", "<svg/>", "pkg/", "pkg/old.xsd", "<schema/>"));
        FileUtil.writeFile(branch, zip("Order.bpm/", "Order.bpm/new.svg", "<svg/>", "pkg/", "pkg/new.xsd", "<schema/>"));
        assertFalse(new File(branch, "Order.bpm/old.svg").exists());
        assertTrue(new File(branch, "Order.bpm/new.svg").exists());
        assertTrue(new File(branch, "pkg/old.xsd").exists());
        assertTrue(new File(branch, "pkg/new.xsd").exists());
    }

    @Test
    public void renameDirectoryTellsWhenTheRenameFails() throws Exception {
        File taken = new File(folder.newFolder("taken"), "file.txt");
        FileUtils.write(taken, "x", StandardCharsets.UTF_8);
        // Renaming old onto taken fails because taken already exists and holds file.txt, and the
        // method reports this as false. Old is still in place afterwards, so it can be renamed to
        // the free name new.
        assertFalse(FileUtil.renameDirectory(folder.newFolder("old").getPath(), taken.getParent()));
        assertTrue(FileUtil.renameDirectory(folder.getRoot() + "/old", folder.getRoot() + "/new"));
    }

    @Test
    public void writeFileRefusesAnEntryOutsideTheTarget() throws Exception {
        File branch = folder.newFolder("main");
        try {
            // The entry name climbs one level out of main. writeFile must throw
            // ProcessingException and leave no escaped.txt in the parent folder.
            FileUtil.writeFile(branch.getPath(), zip("../escaped.txt", "x"));
            fail("an entry outside the branch was written");
        } catch (ProcessingException e) {
            assertFalse(new File(folder.getRoot(), "escaped.txt").exists());
        }
    }
}
