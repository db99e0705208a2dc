/*
 * Holds a folder's metadata, including template field names and record-series flags, with
 * Lombok-generated accessors, equals, hashCode and toString.
 */
package my.com.calvono.rebana.storage.business.service;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

@Data
public class RemoteFolder {
    private String id;
    private boolean isContainer;
    private boolean isLeaf;
    private String name;
    /**
     * Text here, unlike the long parentId in RemoteEntry.
     */
    private String parentId;
    private String fullPath;
    private String folderPath;
    private String creator;
    private OffsetDateTime creationTime;
    private OffsetDateTime lastModifiedTime;
    private String entryType;
    private String templateName;
    private int templateId;
    /**
     * The generated equals compares this list by contents.
     */
    private List<String> templateFieldNames;
    private String volumeName;
    private int rowNumber;
    private boolean isRecordFolder;
    private boolean isUnderRecordSeries;

}
