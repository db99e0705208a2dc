package my.com.calvono.rebana.discovery.business.service;

import lombok.Getter;

/** A concrete URL + method for one peer endpoint, ready to invoke. */
public class ResolvedEndpoint {

    @Getter private final String url;
    @Getter private final String method;

    /**
     * The URL is the base URL and the endpoint path concatenated as given, with no separator
     * added.
     */
    public ResolvedEndpoint(String url, String method) {
        this.url = url;
        this.method = method;
    }
}
