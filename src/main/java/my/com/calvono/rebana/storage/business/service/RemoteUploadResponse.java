/*
 * Holds the reply to a remote upload: a link to the stored document and an operations block giving
 * the created entry's id plus separate exception lists for the entry-creation and set-edoc steps.
 * Lombok generates accessors and both constructors at every level.
 */
package my.com.calvono.rebana.storage.business.service;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class RemoteUploadResponse {

    private Operations operations;
    private String documentLink;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public class Operations {
        private EntryCreate entryCreate;
        private SetEdoc setEdoc;

        @Data
        @NoArgsConstructor
        @AllArgsConstructor
        public class EntryCreate {
            private Long entryId;
            private List<String> exceptions;
        }

        @Data
        @NoArgsConstructor
        @AllArgsConstructor
        public class SetEdoc {
            private List<String> exceptions;
        }
    }
}
