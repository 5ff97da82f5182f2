package vse.core;

public enum ScanStage {
    idle,
    waitingData,
    collectingData,
    analyzingData;

    /**
     * In seconds. idle and waitingData have no length of their own: waitingData ends when the
     * server is awake.
     */
    public float defaultDuration() {
        switch(this) {
            case collectingData:
                return 10.0f;
            case analyzingData:
                return 20.0f;
            default:
                return 0.0f;
        }
    }
}
