package my.com.calvono.rebana.storage.business.service;

/**
 * An S3 object or common prefix, carried in RemoteEntry's own id, name and entryType.
 */
public class S3RemoteEntry extends RemoteEntry {

    public S3RemoteEntry(String id, String name, String entryType) {
        setId(id);
        setName(name);
        setEntryType(entryType);
    }
}
