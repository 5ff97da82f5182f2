package vse.core;

/**
 * face is null when the frame showed none.
 */
public class FrameResult {
    public Face face;
    public ScanState state;

    FrameResult(Face face, ScanState state) {
        this.face = face;
        this.state = state;
    }
}
