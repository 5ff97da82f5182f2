package vse.core;

/**
 * What a frame sees of the scan: the stage, its seconds left, the last result and the error, if
 * any.
 */
public class ScanState {
    public ScanStage stage;
    public float stageRemaining;
    public ScanResult result;
    public Throwable error;
}
