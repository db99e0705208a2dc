package my.com.calvono.rebana.backup.domain;

/**
 * The file formats a backup export can be written in.
 */
public enum BackupFormat {
    CSV("csv"), JSONL("jsonl");

    private final String extension;

    BackupFormat(String extension) {
        this.extension = extension;
    }

    /**
     * The extension without a leading dot.
     */
    public String extension() {
        return extension;
    }
}
