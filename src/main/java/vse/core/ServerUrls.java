package vse.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Where each ServerEnvironment's analysis server is. local is this machine, where the analysis
 * stand-in listens on LOCAL_PORT; the remote hosts are not known here, so theirs are placeholders
 * under the reserved .invalid domain.
 */
public class ServerUrls {
    public static final int LOCAL_PORT = 8765;

    static final ServerUrls local = new ServerUrls("http://localhost:" + LOCAL_PORT, 40);
    static final ServerUrls remoteDev = new ServerUrls("https://dev.vse.invalid", 40);
    static final ServerUrls remoteProd = new ServerUrls("https://prod.vse.invalid", 40);
    static final ServerUrls awsDev = new ServerUrls("https://aws-dev.vse.invalid", 40);
    static final ServerUrls awsProd = new ServerUrls("https://aws-prod.vse.invalid", 40);
    static final ServerUrls awsFirebaseEnterpriseProd = new ServerUrls("https://aws-firebase-enterprise.vse.invalid", 40);
    static final ServerUrls awsEnterpriseProd = new ServerUrls("https://aws-enterprise.vse.invalid", 40);

    final String baseUrl;
    final Map<String, String> endpoints = new HashMap<>();
    /**
     * In seconds: how long a wake may take.
     */
    final float timeout;

    private ServerUrls(String baseUrl, float timeout) {
        this.baseUrl = baseUrl;
        this.timeout = timeout;
        endpoints.put("getHealth", "/getHealth");
    }
}
