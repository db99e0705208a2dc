package my.com.calvono.rebana.backup.business.service;

import io.minio.BucketExistsArgs;
import io.minio.GetObjectArgs;
import io.minio.ListObjectsArgs;
import io.minio.MakeBucketArgs;
import io.minio.MinioClient;
import io.minio.RemoveObjectArgs;
import io.minio.Result;
import io.minio.UploadObjectArgs;
import io.minio.errors.ErrorResponseException;
import io.minio.messages.Item;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import my.com.calvono.rebana.config.RebanaProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link BackupStorage} on a MinIO bucket (or any S3-compatible store — {@code MinioClient} speaks S3), under the
 * configured backup S3 prefix. Uses the app's S3 endpoint, credentials and bucket settings.
 *
 * <p>An object store has no atomic rename: {@link #begin} deposits a local temp scratch file and {@link #commit}
 * uploads it in one call, then deletes the local scratch.
 */
public class MinioBackupStorage implements BackupStorage {

    private static final Logger LOG = LoggerFactory.getLogger(MinioBackupStorage.class);

    private final MinioClient minio;
    private final String bucket;

    private final String prefix;

    public MinioBackupStorage(RebanaProperties properties) {
        RebanaProperties.S3 s3 = properties.getS3();
        this.minio = MinioClient.builder()
                .endpoint(s3.getEndpoint())
                .credentials(s3.getAccessKey(), s3.getSecretKey())
                .build();
        this.bucket = s3.getBucket();
        this.prefix = properties.getBackup().getS3Prefix();
    }

    @Override
    public File begin(String exportName, String filename) throws Exception {
        // The scratch goes to the system temp directory, not the bucket, since an object store has
        // no rename; the export name is not used here.
        return Files.createTempFile("rebana-backup-", "-" + filename).toFile();
    }

    @Override
    public void commit(String exportName, String filename, File work) throws Exception {
        try {
            // The bucket is made on the first upload if the store does not have it yet; a
            // concurrent run that made it first is no failure.
            if (!minio.bucketExists(BucketExistsArgs.builder().bucket(bucket).build())) {
                try {
                    minio.makeBucket(MakeBucketArgs.builder().bucket(bucket).build());
                } catch (ErrorResponseException e) {
                    if (!"BucketAlreadyOwnedByYou".equals(e.errorResponse().code())) {
                        throw e;
                    }
                }
            }
            minio.uploadObject(UploadObjectArgs.builder()
                    .bucket(bucket)
                    .object(key(exportName, filename))
                    .filename(work.getAbsolutePath())
                    .build());
        } finally {
            // The scratch is deleted even when the upload fails, so the caller's later abort finds
            // no file and does nothing.
            abort(work); // drop the local scratch whether the upload landed or not
        }
    }

    @Override
    public void abort(File work) {
        if (work != null && work.exists() && !work.delete()) {
            LOG.warn("Backup work file not deletable: {}", work);
        }
    }

    @Override
    public List<BackupFileInfo> list(String exportName) throws Exception {
        // The trailing slash keeps one export's prefix from matching another export whose name
        // starts the same way.
        String dir = key(exportName, "");
        List<BackupFileInfo> files = new ArrayList<>();
        for (Result<Item> result : minio.listObjects(ListObjectsArgs.builder()
                .bucket(bucket).prefix(dir).recursive(true).build())) {
            Item item = result.get();
            // Names are relative to the export prefix, so they can be passed straight back to
            // key() in prune and read.
            String name = item.objectName().substring(dir.length());
            Date modified = item.lastModified() == null ? null : Date.from(item.lastModified().toInstant());
            files.add(new BackupFileInfo(name, item.size(), modified));
        }
        files.sort(Comparator.comparing(BackupFileInfo::name).reversed()); // date-stamped — newest first
        return files;
    }

    @Override
    public void prune(String exportName, int maxFiles) throws Exception {
        if (maxFiles <= 0) {
            return;
        }
        for (BackupFileInfo stale : list(exportName).stream().skip(maxFiles).toList()) {
            minio.removeObject(RemoveObjectArgs.builder().bucket(bucket).object(key(exportName, stale.name())).build());
            LOG.debug("Backup retention pruned s3://{}/{}", bucket, key(exportName, stale.name()));
        }
    }

    @Override
    public InputStream read(String exportName, String filename) throws Exception {
        return minio.getObject(GetObjectArgs.builder().bucket(bucket).object(key(exportName, filename)).build());
    }

    private String key(String exportName, String filename) {
        // With an empty prefix, keys start with "/".
        return prefix + "/" + exportName + "/" + filename;
    }
}
