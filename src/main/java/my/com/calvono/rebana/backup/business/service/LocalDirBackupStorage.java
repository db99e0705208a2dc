package my.com.calvono.rebana.backup.business.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local-filesystem {@link BackupStorage} under a root directory. Each export lives in
 * {@code <root>/<exportName>/}; {@link #begin} deposits a hidden {@code .<name>.part} scratch that is
 * {@code ATOMIC_MOVE}d to its final name on {@link #commit}, so a reader never sees a partial file.
 */
public class LocalDirBackupStorage implements BackupStorage {

    private static final Logger LOG = LoggerFactory.getLogger(LocalDirBackupStorage.class);

    private final Path root;

    public LocalDirBackupStorage(String root) {
        this.root = Path.of(root);
    }

    @Override
    public File begin(String exportName, String filename) throws IOException {
        Path dir = Files.createDirectories(root.resolve(exportName));
        // The leading dot hides the scratch from list(), and because it sits in the target
        // directory the rename in commit stays on one filesystem.
        return dir.resolve("." + filename + ".part").toFile();
    }

    @Override
    public void commit(String exportName, String filename, File work) throws IOException {
        // ATOMIC_MOVE throws instead of falling back to copy when it cannot rename atomically; the
        // service then aborts and the run FAILS.
        Files.move(work.toPath(), root.resolve(exportName).resolve(filename), StandardCopyOption.ATOMIC_MOVE);
    }

    @Override
    public void abort(File work) {
        if (work != null && work.exists() && !work.delete()) {
            LOG.warn("Backup work file not deletable: {}", work);
        }
    }

    @Override
    public List<BackupFileInfo> list(String exportName) throws IOException {
        Path dir = root.resolve(exportName);
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(p -> Files.isRegularFile(p) && !p.getFileName().toString().startsWith(".")) // skip work files
                    .map(LocalDirBackupStorage::info)
                    .sorted(Comparator.comparing(BackupFileInfo::name).reversed()) // date-stamped — newest first
                    .toList();
        }
    }

    @Override
    public void prune(String exportName, int maxFiles) throws IOException {
        if (maxFiles <= 0) {
            return;
        }
        List<BackupFileInfo> files = list(exportName);
        // date-stamped names sort ascending by age, so skip the newest `maxFiles` and delete the rest
        for (BackupFileInfo stale : files.stream().skip(maxFiles).toList()) {
            Files.deleteIfExists(root.resolve(exportName).resolve(stale.name()));
            LOG.debug("Backup retention pruned {}/{}", exportName, stale.name());
        }
        // Stale scratch files are swept only when retention is on; with maxFiles <= 0 orphans are
        // never swept.
        sweepParts(exportName);
    }

    @Override
    public InputStream read(String exportName, String filename) throws IOException {
        return Files.newInputStream(root.resolve(exportName).resolve(filename));
    }

    /**
     * Deletes stale {@code .<name>.part} scratch files left by a run that died before {@link #commit} — without
     * this a crash mid-run (OOM, kill -9) leaves the partial file on disk forever, since {@link #list} filters it
     * out of retention and {@link #prune} only removes committed files. Parts older than a day are treated as
     * orphans.
     */
    private void sweepParts(String exportName) throws IOException {
        Path dir = root.resolve(exportName);
        try (Stream<Path> files = Files.list(dir)) {
            for (Path part : files.filter(p -> p.getFileName().toString().endsWith(".part")).toList()) {
                // 24 hours in milliseconds; a part modified within the last day is treated as a
                // live run and left alone.
                if (Files.getLastModifiedTime(part).toMillis() < System.currentTimeMillis() - 24L * 60 * 60 * 1000) {
                    Files.deleteIfExists(part);
                    LOG.info("Swept stale backup work file {}", part);
                }
            }
        }
    }

    private static BackupFileInfo info(Path path) {
        try {
            return new BackupFileInfo(path.getFileName().toString(), Files.size(path),
                    new Date(Files.getLastModifiedTime(path).toMillis()));
        } catch (IOException e) {
            // An unreadable file is still listed, with size -1 and no date, so prune can still
            // reach it by name.
            return new BackupFileInfo(path.getFileName().toString(), -1, null);
        }
    }
}
