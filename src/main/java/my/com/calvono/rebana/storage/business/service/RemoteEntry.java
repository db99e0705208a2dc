/*
 * Holds one remote entry's metadata as a plain data object filled from JSON; Lombok's @Data
 * generates its accessors, equals, hashCode and toString, and isFolder classifies the entry by its
 * type text.
 */
package my.com.calvono.rebana.storage.business.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * Unknown JSON properties are skipped when Jackson deserializes into this class.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class RemoteEntry {
    private String id;
    private String name;
    private String entryType;
    private String fullPath;
    private String folderPath;
    private long parentId;
    private String creator;
    private OffsetDateTime creationTime;
    private OffsetDateTime lastModifiedTime;
    private boolean isContainer;
    private boolean isLeaf;
    private String templateName;
    private int templateId;
    private String volumeName;
    private int rowNumber;

    /**
     * Declared explicitly because the other constructor would otherwise remove the implicit
     * no-argument one.
     */
    public RemoteEntry() {
    }

    // The arguments are ignored; all fields keep their defaults.
    public RemoteEntry(String id, String fileName, String resourceType, String url, Object extra1, Object extra2){

    }

    /**
     * Case-insensitive, so "FOLDER" matches; a null entryType gives false.
     */
    public boolean isFolder() {
        return "Folder".equalsIgnoreCase(entryType);
    }
}
