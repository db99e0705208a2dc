package my.com.calvono.rebana.storage.business.service;

/**
 * Fields are private with no accessors here, so they are reachable only from this class.
 */
public class S3RemoteEntry extends RemoteEntry {
    private String id;
    private String name;
    private String entryType;

    public S3RemoteEntry(String id, String name, String entryType) {
        this.id = id;
        this.name = name;
        this.entryType = entryType;
    }
}
