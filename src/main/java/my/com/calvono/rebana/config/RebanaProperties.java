/*
 * Binds the rebana.* settings into one tree of mutable beans with Lombok getters and setters.
 * Spring Boot's relaxed binding maps keys such as rebana.discovery.announce-interval-seconds onto
 * these fields. Nested groups and lists start non-null, while strings without a default stay null
 * until set. Every boolean field starts false, so each feature with an enabled switch is off
 * unless configured. Fields ending in Seconds hold whole seconds as longs.
 */
package my.com.calvono.rebana.config;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import my.com.calvono.rebana.backup.domain.BackupFormat;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * All {@code rebana.*} settings. Every nested group is created up front, so callers may chain
 * the getters without null checks.
 */
@ConfigurationProperties(prefix = "rebana")
@Getter
@Setter
public class RebanaProperties {

    private Security security = new Security();
    private Discovery discovery = new Discovery();
    private Notification notification = new Notification();
    private Report report = new Report();
    private S3 s3 = new S3();
    private Backup backup = new Backup();
    private Subscription subscription = new Subscription();
    private Version version = new Version();
    private FileStorage fileStorage = new FileStorage();

    @Getter
    @Setter
    public static class Security {
        /**
         * HMAC key for the JWTs; at least 32 bytes.
         */
        private String jwtSecret;
        /**
         * Defaults to 3600 seconds, one hour.
         */
        private long jwtExpirationSeconds = 3600;
    }

    @Getter
    @Setter
    public static class Discovery {
        private boolean enabled;
        private String appId;
        private String baseUrl;
        /**
         * With no mode configured, BOTH applies.
         */
        private Mode mode = Mode.BOTH;
        private List<String> seeds = new ArrayList<>();
        /**
         * With these defaults, the 60-second peer TTL spans six 10-second announce periods and two
         * 30-second gossip periods.
         */
        private long announceIntervalSeconds = 10;
        private long gossipIntervalSeconds = 30;
        private long peerTtlSeconds = 60;
        private long clockSkewSeconds = 30;
        /**
         * Blank falls back to rebana.security.jwt-secret.
         */
        private String secret;
        private boolean exposePeers;
        private Multicast multicast = new Multicast();

        /**
         * SEEDS gossips with the seed list only, MULTICAST only beacons, BOTH runs the two.
         */
        public enum Mode {
            SEEDS, MULTICAST, BOTH
        }

        @Getter
        @Setter
        public static class Multicast {
            private String group = "239.255.42.99";
            private int port = 42099;
            private String networkInterface;
        }
    }

    @Getter
    @Setter
    public static class Notification {
        private WhatsApp whatsapp = new WhatsApp();

        @Getter
        @Setter
        public static class WhatsApp {
            private boolean enabled;
            private String graphBaseUrl = "https://graph.facebook.com";
            private String graphVersion;
            private String accessToken;
            private String phoneNumberId;
            private String wabaId;
            private String appSecret;
            private String verifyToken;
            /**
             * The default sits under /public/, which the security chain lets through without a
             * token. A path moved outside it would get 401 unless the caller sends a bearer token.
             */
            private String webhookPath = "/public/notification/whatsapp/webhook";
        }
    }

    @Getter
    @Setter
    public static class Report {
        /**
         * Report folder, on the file system or else on the classpath. Ends in "/", as templates
         * append sub-report names to it.
         */
        private String path = "reports/";
        private String logo;
    }

    @Getter
    @Setter
    public static class S3 {
        private boolean enabled;
        private String endpoint;
        private String accessKey;
        private String secretKey;
        private String bucket;
    }

    @Getter
    @Setter
    public static class Backup {
        private boolean enabled;
        /**
         * LOCAL or S3.
         */
        private String storage = "LOCAL";
        private String dir = "backups";
        private String s3Prefix = "backups";
        /**
         * Spring's six-field cron, with seconds first; the default fires once a day at 02:00.
         */
        private String cron = "0 0 2 * * *";
        /**
         * Blank uses the JVM's zone.
         */
        private String zone;
        /**
         * Off by default.
         */
        private boolean gzip;
        private Retention retention = new Retention();
        /**
         * Starts as an empty list rather than null, so it can be iterated when nothing is
         * configured.
         */
        private List<Export> exports = new ArrayList<>();

        @Getter
        @Setter
        public static class Retention {
            /**
             * Zero or less keeps every file.
             */
            private int maxFiles;
        }

        @Getter
        @Setter
        public static class Export {
            private String name;
            private String table;
            /**
             * Starts empty rather than null.
             */
            private List<String> columns = new ArrayList<>();
            private String where;
            /**
             * Null unless set; unlike Backup.cron, it has no default of its own.
             */
            private String cron;
            /**
             * No default: left unset it is null, not CSV.
             */
            private BackupFormat format;
            private String watermarkColumn;
        }
    }

    @Getter
    @Setter
    public static class Subscription {
        private boolean enabled;
        private String licenseFile;
        /**
         * Resource location of the PEM EC public key.
         */
        private String publicKey;
        private boolean gateStarterModules;
        private int expiryGraceDays;
    }

    @Getter
    @Setter
    public static class Version {
        private String frontend;
        private String backend;
        private String buildNumber;
    }

    @Getter
    @Setter
    public static class FileStorage {
        private String location = "files";
    }
}
