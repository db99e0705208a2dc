/*
 * Implements StorageService on a single bucket through the MinIO client, treating key prefixes
 * that end in / as folders. The constructor builds the client from the rebana.s3 properties, fills
 * a map from logical parent names to fixed key prefixes, and then checks or creates the bucket, so
 * an unreachable endpoint or rejected credentials fail bean creation. Upload, copy and folder
 * lookup derive keys through buildFolderPrefix and parentOf. The keys that uploadDocument returns
 * are the entry ids that downloadDocument and copyEntry later accept. The prefix map is written
 * only in the constructor and only read afterwards.
 */
package my.com.calvono.rebana.storage.business.service;

import io.minio.BucketExistsArgs;
import io.minio.CopyObjectArgs;
import io.minio.CopySource;
import io.minio.GetObjectArgs;
import io.minio.ListObjectsArgs;
import io.minio.MakeBucketArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.minio.RemoveObjectArgs;
import io.minio.Result;
import io.minio.UploadObjectArgs;
import io.minio.messages.Item;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import my.com.calvono.rebana.config.RebanaProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

/**
 * Created only when the rebana.s3.enabled property is set to true.
 */
@Service
@ConditionalOnProperty(prefix = "rebana.s3", name = "enabled", havingValue = "true")
public class MinioStorageServiceImpl implements StorageService {

    private static final Logger LOG = LoggerFactory.getLogger(MinioStorageServiceImpl.class);

    private final MinioClient minio;
    private final String bucket;
    /**
     * Maps logical parent names to key prefixes; parentOf uses any name missing from the map as a
     * literal prefix.
     */
    private final Map<String, String> parentPrefix = new HashMap<>();

    /**
     * Makes network calls during construction through ensureBucket, so the endpoint must be
     * reachable when the context starts.
     */
    public MinioStorageServiceImpl(RebanaProperties props) {
        String endpoint = props.getS3().getEndpoint();
        String accessKey = props.getS3().getAccessKey();
        String secretKey = props.getS3().getSecretKey();
        this.bucket = props.getS3().getBucket();
        this.minio = MinioClient.builder()
                .endpoint(endpoint)
                .credentials(accessKey, secretKey)
                .build();
        // Default sub-folder prefixes
        parentPrefix.put("collectionRefunds", "finance/Receivable/Refunds/");
        parentPrefix.put("collectionCancellations", "finance/Receivable/Cancellations/");
        parentPrefix.put("PersonalAdvances", "finance/Payable/PersonalAdvances/");
        parentPrefix.put("MiscAdvances", "finance/Payable/MiscAdvances/");
        parentPrefix.put("MiscClaims", "finance/Payable/MiscClaims/");
        parentPrefix.put("Referrals", "finance/Payable/Referrals/");
        parentPrefix.put("Loans", "finance/Payable/Loans/");
        parentPrefix.put("Investments", "finance/Payable/Investments/");
        parentPrefix.put("Others", "finance/Payable/Others/");

        // Runs last so that the client and bucket name are set before the first request.
        ensureBucket();
    }

    private void ensureBucket() {
        try {
            boolean exists = minio.bucketExists(BucketExistsArgs.builder().bucket(bucket).build());
            if (!exists) {
                minio.makeBucket(MakeBucketArgs.builder().bucket(bucket).build());
                LOG.info("Created bucket {}", bucket);
            }
        } catch (Exception e) {
            // Wraps the client's checked exceptions so the constructor need not declare them;
            // startup then fails with the cause attached.
            throw new RuntimeException("MinIO bucket check failed: " + e.getMessage(), e);
        }
    }

    // ==================== StorageService implementations ====================

    @Override
    public RemoteEntry root() throws Exception {
        // MinIO has no root entry object
        return null;
    }

    @Override
    public List<RemoteEntry> listEntries(String parentId) throws Exception {
        // A null parent is treated as empty, which lists the top level of the bucket.
        if (parentId == null) {
            parentId = "";
        }

        // An empty parent lists the bucket root, which has no leading slash
        String prefix = parentId.isEmpty() ? "" : ensureTrailingSlash(parentId);
        // A non-recursive listing returns the objects directly under the prefix plus one directory
        // entry for each next-level prefix; e.g. the prefix finance/ yields finance/Payable/ as a
        // folder.
        Iterable<Result<Item>> results = minio.listObjects(
                ListObjectsArgs.builder()
                        .bucket(bucket)
                        .prefix(prefix)
                        .recursive(false)
                        .build()
        );
        List<RemoteEntry> out = new ArrayList<>();
        for (Result<Item> r : results) {
            // r.get() rethrows any error the client hit for this item, which aborts the whole
            // listing.
            Item it = r.get();
            String type = it.isDir() ? "Folder" : "Document";
            // The full key becomes the entry id and only the last segment becomes its name; e.g.
            // finance/Payable/Loans/ becomes Loans.
            out.add(new S3RemoteEntry(it.objectName(), extractName(it.objectName()), type));
        }

        return out;
    }

    @Override
    public RemoteEntry initializeFolder(String folderName, String parentFolderName) throws Exception {
        String base = parentOf(parentFolderName);
        // A blank folder name targets the parent prefix itself; e.g. parent Loans with folder
        // batch1 gives finance/Payable/Loans/batch1/.
        String folderPrefix = (folderName == null || folderName.isBlank()) ? base : (base + folderName + "/");
        // A prefix shows up in listings only while some object sits under it, so a one-byte .keep
        // object is written to make the folder appear.
        String sentinel = folderPrefix + ".keep";
        try {
            // The known length of 1 with a part size of -1 lets the client pick the part size from
            // that length.
            minio.putObject(
                    PutObjectArgs.builder()
                            .bucket(bucket)
                            .object(sentinel)
                            .stream(new ByteArrayInputStream(new byte[]{'.'}), 1, -1)
                            .contentType("text/plain")
                            .build()
            );
            LOG.debug("[initializeFolder] Ensured prefix {}", folderPrefix);
        } catch (Exception e) {
            // Failures are logged at debug level and not rethrown, so a failed write does not stop
            // the caller.
            LOG.debug("[initializeFolder] Sentinel warn: {}", e.toString());
        }
        return null;
    }

    @Override
    public void copyEntry(String entryId, String folderName, String parentFolderName) throws Exception {
        // The destination keeps the source's last key segment; e.g. copying
        // finance/Payable/Loans/a.pdf to folder x under Others writes
        // finance/Payable/Others/x/a.pdf.
        String destPrefix = buildFolderPrefix(folderName, parentFolderName);
        String fileName = entryId.contains("/") ? entryId.substring(entryId.lastIndexOf('/') + 1) : entryId;
        String destKey = destPrefix + fileName;
        // A server-side copy within the same bucket; the source object stays where it is.
        minio.copyObject(
                CopyObjectArgs.builder()
                        .bucket(bucket)
                        .object(destKey)
                        .source(CopySource.builder().bucket(bucket).object(entryId).build())
                        .build()
        );
        LOG.info("[copyEntry] {} -> {}", entryId, destKey);
    }

    @Override
    public String findEntryIdByFolderName(String folderName, String parentFolderName) throws Exception {
        // No lookup happens: the id is the computed prefix, which need not exist yet.
        return buildFolderPrefix(folderName, parentFolderName);
    }

    @Override
    public String uploadDocument(File file, String folderId, String parentFolderName) {
        // The file and the parent name must be non-null; a null or blank folderId uploads directly
        // under the parent prefix.
        Objects.requireNonNull(file, "file");
        Objects.requireNonNull(parentFolderName, "parentFolderName");
        String folderPrefix = buildFolderPrefix(folderId, parentFolderName);
        // The local file name becomes the last key segment, so uploading a file with the same name
        // to the same folder overwrites the earlier object.
        String key = folderPrefix + file.getName();
        try {
            minio.uploadObject(
                    UploadObjectArgs.builder()
                            .bucket(bucket)
                            .object(key)
                            .filename(file.getAbsolutePath())
                            .contentType(probeCt(file))
                            .build()
            );
            LOG.info("[uploadDocument] Uploaded {}", key);
            return key;
        } catch (Exception e) {
            // Wrapped as unchecked because this signature declares no checked exception.
            throw new RuntimeException("MinIO upload failed: " + e.getMessage(), e);
        }
    }

    @Override
    public File downloadDocument(String entryId) throws Exception {
        // The temp name ends with the key's last segment so the extension survives; e.g. key
        // x/a.pdf gives minio-<random>-a.pdf.
        File tmp = File.createTempFile("minio-", "-" + (entryId.contains("/") ? entryId.substring(entryId.lastIndexOf('/') + 1) : entryId));
        try (InputStream is = minio.getObject(GetObjectArgs.builder().bucket(bucket).object(entryId).build());
             FileOutputStream os = new FileOutputStream(tmp)) {
            // The try-with-resources closes both streams before the catch runs, so the delete acts
            // on a closed file.
            is.transferTo(os);
        } catch (Exception e) {
            // A failed fetch leaves no temp file behind.
            tmp.delete();
            throw e;
        }
        // On success the caller owns the temp file and must delete it.
        return tmp;
    }

    @Override
    public void authenticate() throws Exception {
        // MinIO doesn't have OAuth; "authenticate" = creds accepted & can write
        ensureBucket();
        // A millisecond timestamp gives each probe its own key.
        String key = "ping-" + System.currentTimeMillis() + ".txt";
        minio.putObject(
                PutObjectArgs.builder()
                        .bucket(bucket)
                        .object(key)
                        .stream(new ByteArrayInputStream("ok".getBytes()), 2, -1)
                        .contentType("text/plain")
                        .build()
        );
        // Removing the probe leaves the bucket as it was and also shows that delete is permitted.
        minio.removeObject(RemoveObjectArgs.builder().bucket(bucket).object(key).build());
        LOG.info("[authenticate] MinIO connectivity and permissions OK");
    }

    // ==================== helpers ====================

    private String buildFolderPrefix(String folderName, String parentFolderName) {
        String base = parentOf(parentFolderName);
        // Null or blank folder names collapse to the parent prefix itself.
        if (folderName == null || folderName.isBlank()) return base;
        // Slashes at both ends are trimmed, so /x/ and x both give base + x/.
        return base + trimSlashes(folderName) + "/";
    }
    private String parentOf(String parentKey) {
        // A null parent means the top level of the bucket.
        if (parentKey == null) return "";
        // Known logical names map to their configured prefix; any other value is used as a literal
        // prefix, e.g. reports becomes reports/.
        String p = parentPrefix.get(parentKey);
        return ensureTrailingSlash(p != null ? p : parentKey);
    }
    private static String ensureTrailingSlash(String s) {
        return s.endsWith("/") ? s : s + "/";
    }
    private static String trimSlashes(String s) {
        // Two indices walk inward past leading and trailing slashes; an all-slash string such as
        // // comes back empty.
        int i = 0, j = s.length();
        while (i < j && s.charAt(i) == '/') i++;
        while (j > i && s.charAt(j - 1) == '/') j--;
        return s.substring(i, j);
    }
    private static String extractName(String objectName) {
        if (objectName == null) return "";
        // A trailing slash is dropped first so that folder keys yield their own name, e.g. a/b/
        // gives b; a key with no slash is returned whole.
        String s = objectName.endsWith("/") ? objectName.substring(0, objectName.length() - 1) : objectName;
        int idx = s.lastIndexOf('/');
        return idx >= 0 ? s.substring(idx + 1) : s;
    }
    private static String probeCt(File f) {
        try {
            // The platform content-type probe may return null or throw; both cases fall back to
            // application/octet-stream.
            String c = Files.probeContentType(f.toPath());
            return c != null ? c : "application/octet-stream";
        } catch (Exception ignore) {
            return "application/octet-stream";
        }
    }
}
