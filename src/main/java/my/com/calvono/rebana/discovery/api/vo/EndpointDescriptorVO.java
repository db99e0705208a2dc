package my.com.calvono.rebana.discovery.api.vo;

import lombok.Getter;
import lombok.Setter;

/**
 * A single exposed endpoint advertised in a {@link PeerDescriptorVO}.
 */
@Getter
@Setter
public class EndpointDescriptorVO {

    /**
     * Sort key for the canonical hash; the hash sorts endpoints by this id, so a null id fails
     * that sort.
     */
    private String id;

    /** HTTP method, e.g. {@code GET}, {@code POST}. */
    private String method;

    /** Path template, e.g. {@code /peers/{id}}. */
    private String path;

    private String description;

    /** Optional reference to fuller documentation of the endpoint. */
    private String docRef;

    /**
     * Leaves docRef null; docRef is not part of the descriptor hash.
     */
    public static EndpointDescriptorVO of(String id, String method, String path, String description) {
        final EndpointDescriptorVO vo = new EndpointDescriptorVO();
        vo.setId(id);
        vo.setMethod(method);
        vo.setPath(path);
        vo.setDescription(description);
        return vo;
    }

    /**
     * Builds the four-field form first, then sets docRef.
     */
    public static EndpointDescriptorVO of(String id, String method, String path, String description, String docRef) {
        final EndpointDescriptorVO vo = of(id, method, path, description);
        vo.setDocRef(docRef);
        return vo;
    }
}
