/*
 * Runs the Restore command in-process with fisheyectl-style arguments against zip archives built
 * by zip(), and checks exit codes and captured output. One test lists an archive, then restores
 * its cache item into an empty instance, which is refused while an InstanceLock is held. The other
 * test covers a missing archive file and an archive lacking the requested item. The output rules
 * keep logging across calls within a test, so a later assert may match text printed by an earlier
 * run.
 */
package com.evbevex.fisheye.ctl;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.contrib.java.lang.system.RestoreSystemProperties;
import org.junit.contrib.java.lang.system.SystemErrRule;
import org.junit.contrib.java.lang.system.SystemOutRule;
import org.junit.rules.TemporaryFolder;

import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

/**
 * fisheyectl.sh restore on backup archives made here: listing, a cache restore into an empty instance, and
 * the refusals (running instance, missing archive, item not in the archive).
 */
public class RestoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public RestoreSystemProperties restoreSystemProperties = new RestoreSystemProperties();
    @Rule
    public SystemOutRule out = new SystemOutRule().enableLog();
    @Rule
    public SystemErrRule err = new SystemErrRule().enableLog();

    /**
     * The bind address in this config is looked for again in the restored config.xml.
     */
    private static final String CONFIG = "<config version=\"1.0\"><web-server><http bind=\"127.0.0.1:8711\"/></web-server></config>";

    @Test
    public void listsAndRestoresTheCacheIntoAnEmptyInstance() throws Exception {
        // The top-level folders cache and config are the items the listing reports; files under
        // idx0 and idx1 are expected to stay behind, while the revcache data and globalfe/z are
        // restored.
        File zip = zip("backup.properties", "version=4.5.3\n", "config/config.xml", CONFIG,
                "cache/var/cache/rep/revcache/data.bin", "DATA", "cache/var/cache/rep/idx0/x", "index",
                "cache/cache/globalfe/idx1/y", "index", "cache/cache/globalfe/z", "Z");
        String inst = tmp.newFolder("inst").getPath();

        // -l only lists the archive's version and items, exiting 0.
        assertEquals(0, new Restore().run("--instance", inst, "-f", zip.getPath(), "-l"));
        assertThat(out.getLog(), containsString("version: 4.5.3"));
        assertThat(out.getLog(), containsString("items: cache, config"));

        // Holding the lock makes the instance look running, so the restore exits 1; releasing it
        // lets the next run go ahead.
        InstanceLock running = InstanceLock.acquireLock();
        assertEquals(1, new Restore().run("--instance", inst, "-f", zip.getPath(), "--cache"));
        assertThat(err.getLog(), containsString("FishEye appears to be running."));
        running.release();

        // The mapping is checked below: cache/ entries land directly under the instance, and
        // config/config.xml lands at its root.
        assertEquals(0, new Restore().run("--instance", inst, "-f", zip.getPath(), "--cache"));
        assertThat(out.getLog(), containsString("Backup restored successfully."));
        assertEquals("DATA", read(new File(inst, "var/cache/rep/revcache/data.bin")));
        assertEquals("Z", read(new File(inst, "cache/globalfe/z")));
        assertThat(read(new File(inst, "config.xml")), containsString("<http bind=\"127.0.0.1:8711\"/>"));
        assertFalse(new File(inst, "var/cache/rep/idx0").exists());
        assertFalse(new File(inst, "cache/globalfe/idx1").exists());
    }

    @Test
    public void reportsAMissingArchiveAndAnItemItLacks() throws Exception {
        String inst = tmp.newFolder("inst").getPath();
        // The archive path points into the empty instance folder, so opening it fails; both the
        // I/O message and the summary line go to stderr.
        assertEquals(1, new Restore().run("--instance", inst, "-f", new File(inst, "none.zip").getPath()));
        assertThat(err.getLog(), containsString("none.zip (No such file or directory)"));
        assertThat(err.getLog(), containsString("Restore failed."));

        // The archive has only an empty backup.properties and the config, so --cache names an item
        // it lacks.
        File zip = zip("backup.properties", "", "config/config.xml", CONFIG);
        assertEquals(1, new Restore().run("--instance", inst, "-f", zip.getPath(), "--cache"));
        assertThat(err.getLog(), containsString("Item not found in backup archive: cache"));
        // The lock can be taken after the failed run, so the failure left no lock held.
        assertTrue(InstanceLock.acquireLock() != null);
    }

    /**
     * Writes name/content pairs in order as UTF-8 entries of a new temp file; an odd count would
     * index past the end.
     */
    private File zip(String... namesAndContents) throws Exception {
        File file = tmp.newFile();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zos.putNextEntry(new ZipEntry(namesAndContents[i]));
                zos.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
