/*
 * Stand-in for the coordinator client library (oracle.tmm), written for this project from the
 * callers in src/main/java. It is not the maker's code.
 */
package oracle.tmm.jta.pojo;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Enlists resource managers in a transaction; the coordinator calls them back under callbackUrl.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TcsEnlistRequestPayload {
    public String callbackUrl;
    public List<ResourceManager> resourceManagers = new ArrayList<>();

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ResourceManager {
        public String resourceManagerId;
        public String rmInstanceName;
        public boolean llrSupport;
        public boolean lrcSupport;

        public void setResourceManagerId(String resourceManagerId) {
            this.resourceManagerId = resourceManagerId;
        }

        public void setLlrSupport(boolean llrSupport) {
            this.llrSupport = llrSupport;
        }

        public void setLrcSupport(boolean lrcSupport) {
            this.lrcSupport = lrcSupport;
        }
    }
}
