package com.selnoto.collaboration.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selnoto.collaboration.exception.ProcessingException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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

    /** A zip of the given entries; a name ending with '/' is a folder, any other holds its own name */
    private static ByteArrayInputStream zip(String... names) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) {
                    zip.write(name.getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    @Test
    public void writeFileRecordsFilesAndFoldersButNotTheFilesOfAProcessOrRuleFolder() throws Exception {
        String branch = folder.getRoot().getPath() + "/main";
        assertEquals(Arrays.asList("a.txt", "pkg", "pkg/b.xsd", "Order.bpm", "Rule.bre", "Query.sql"),
                FileUtil.writeFile(branch, zip("a.txt", "pkg/", "pkg/b.xsd", "Order.bpm/", "Order.bpm/Order.svg",
                        "Rule.bre/", "Rule.bre/Rule.bre", "Query.sql/", "Query.sql/q.sql")));
        assertEquals("pkg/b.xsd", FileUtils.readFileToString(new File(branch, "pkg/b.xsd"), StandardCharsets.UTF_8));
        assertTrue(new File(branch, "Order.bpm/Order.svg").isFile());
    }

    @Test
    public void writeFileReplacesAProcessFolderWholeAndKeepsOtherFolders() throws Exception {
        String branch = folder.getRoot().getPath();
        FileUtil.writeFile(branch, zip("Order.bpm/", "Order.bpm/old.svg", "pkg/", "pkg/old.xsd"));
        FileUtil.writeFile(branch, zip("Order.bpm/", "Order.bpm/new.svg", "pkg/", "pkg/new.xsd"));
        assertFalse(new File(branch, "Order.bpm/old.svg").exists());
        assertTrue(new File(branch, "Order.bpm/new.svg").exists());
        assertTrue(new File(branch, "pkg/old.xsd").exists());
        assertTrue(new File(branch, "pkg/new.xsd").exists());
    }

    @Test
    public void writeFileRefusesAnEntryOutsideTheTarget() throws Exception {
        File branch = folder.newFolder("main");
        try {
            FileUtil.writeFile(branch.getPath(), zip("../escaped.txt"));
            fail("an entry outside the branch was written");
        } catch (ProcessingException e) {
            assertFalse(new File(folder.getRoot(), "escaped.txt").exists());
        }
    }
}
