/*
 * Gives file-based backup items helpers that move directory trees between the instance and the
 * item's folder of a zip archive. When saving, FileSaver.addPath walks a tree depth first and
 * writes each regular file as one entry whose name begins with the item's name. When restoring,
 * list and extractPath scan every entry of an open archive. A saver needs its item set through
 * setItem before addPath writes a file.
 */
package com.atlassian.crucible.migration.item;

import com.atlassian.crucible.migration.BackupItem;
import com.atlassian.crucible.migration.ProgressMonitor;
import com.atlassian.crucible.migration.Saver;
import com.evbevex.fisheye.PathAcceptor;

import de.schlichtherle.util.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipFile;
import de.schlichtherle.util.zip.ZipOutputStream;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Enumeration;
import java.util.TreeSet;

/**
 * An item kept as files of FISHEYE_INST: in the archive each file lies under the item's name followed by its
 * path relative to FISHEYE_INST.
 */
public abstract class FileBackupItem implements BackupItem {

    /** Writes files of FISHEYE_INST into the item's folder of the archive. */
    public abstract static class FileSaver implements Saver {
        /**
         * Set by SaverFactory after creation; addPath reads it for every file entry.
         */
        private BackupItem item;

        public void setItem(BackupItem item) {
            this.item = item;
        }

        protected void addPath(File pathInZip, File file, ZipOutputStream zos, ProgressMonitor monitor) throws IOException {
            addPath(pathInZip, file, zos, monitor, f -> true);
        }

        protected void addPath(File pathInZip, File file, ZipOutputStream zos, ProgressMonitor monitor, FileFilter filter) throws IOException {
            // A rejected directory is skipped with everything under it, because its children are
            // never visited.
            if (!file.exists() || !filter.accept(file)) {
                return;
            }
            // listFiles gives null for a plain file, which sends it to the else branch; an empty
            // directory yields an empty array and writes no entry.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    addPath(new File(pathInZip, child.getName()), child, zos, monitor, filter);
                }
            } else {
                // Example: item config and pathInZip sub\a.txt on Windows give the entry
                // config/sub/a.txt.
                zos.putNextEntry(new ZipEntry(item.getName() + "/" + pathInZip.getPath().replace(File.separatorChar, '/')));
                Files.copy(file.toPath(), zos);
                zos.closeEntry();
            }
        }
    }

    /** The names directly below dir (relative to FISHEYE_INST) in this item's folder of the archive. */
    protected Collection<String> list(String dir, ZipFile zip) {
        // Example: item cache, dir repos, entries cache/repos/x/1 and cache/repos/y give {x, y};
        // the TreeSet removes duplicates and sorts the names.
        String prefix = getName() + "/" + dir + "/";
        Collection<String> names = new TreeSet<>();
        for (Enumeration<?> en = zip.entries(); en.hasMoreElements(); ) {
            String name = entryName((ZipEntry) en.nextElement());
            // The length test drops the entry for the folder itself, cache/repos/.
            if (name.startsWith(prefix) && name.length() > prefix.length()) {
                String rest = name.substring(prefix.length());
                names.add(rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest);
            }
        }
        return names;
    }

    /** Extracts path (relative to FISHEYE_INST) of this item's folder into targetDir, the entries acceptor accepts. */
    protected void extractPath(String path, File targetDir, ZipFile zip, ProgressMonitor monitor, PathAcceptor acceptor) throws IOException {
        String prefix = getName() + "/" + path;
        for (Enumeration<?> en = zip.entries(); en.hasMoreElements(); ) {
            ZipEntry entry = (ZipEntry) en.nextElement();
            String name = entryName(entry);
            // Matching whole path segments stops the path foo from also taking foo2/...
            if (!(name.equals(prefix) || name.startsWith(prefix + "/")) || !acceptor.accept(name)) {
                continue;
            }
            // An entry containing ../ ends the whole extraction with an IOException; files already
            // copied stay in place.
            if (name.contains("../")) {
                throw new IOException("Invalid entry in backup archive: " + name);
            }
            // Strips the item name and its slash, so cache/repos/x lands at targetDir/repos/x.
            File target = new File(targetDir, name.substring(getName().length() + 1));
            if (entry.isDirectory()) {
                target.mkdirs();
            } else {
                target.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static String entryName(ZipEntry entry) {
        // Backslashes become slashes, so prefix tests match whichever separator an archive used.
        return entry.getName().replace('\\', '/');
    }
}
