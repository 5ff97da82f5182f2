/*
 * Maps numeric server ids 0 to 6 onto the seven deployment environments, in declaration order.
 */
package vse.core;

public enum ServerEnvironment {
    local,
    remoteDev,
    remoteProd,
    awsDev,
    awsProd,
    awsFirebaseEnterpriseProd,
    awsEnterpriseProd;

    /**
     * A null id fails with a NullPointerException when it is unboxed for the first comparison, and
     * any id outside 0 to 6 gets a RuntimeException.
     */
    public static ServerEnvironment fromInteger(Integer id) {
        if (id == 0) return ServerEnvironment.local;
        if (id == 1) return ServerEnvironment.remoteDev;
        if (id == 2) return ServerEnvironment.remoteProd;
        if (id == 3) return ServerEnvironment.awsDev;
        if (id == 4) return ServerEnvironment.awsProd;
        if (id == 5) return ServerEnvironment.awsFirebaseEnterpriseProd;
        if (id == 6) return ServerEnvironment.awsEnterpriseProd;
        throw new RuntimeException("invalid serverId");
    }
}
