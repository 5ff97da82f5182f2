package vse.core;

/**
 * Every field may stay null: configure() only takes the fields that are set, and a null field
 * means the default. Durations are in seconds, the sending rate in sends per second.
 */
public class ScanConfig {
    public ServerEnvironment serverId;
    public String apiKey;
    public Double dataWindowDuration;
    public Double dataSendingRate;
    public Double dataCollectionDuration;
    public Double dataSendingDuration;
    public Double errorExpirationTime;
    public Double faceLostTimeout;

    /**
     * The analysis window sent to the server, 10 s unless set.
     */
    public double getDataWindowDuration() {
        if(dataWindowDuration != null)
            return dataWindowDuration;
        return 10.0;
    }
}
