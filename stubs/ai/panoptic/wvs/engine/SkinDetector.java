package ai.panoptic.wvs.engine;

import nu.pattern.OpenCV;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;

/**
 * Stand-in for the vital-sign engine's skin detector, outside code that can't be had here. It
 * calibrates on the per-channel median colour of a frame's central third, which a minority of
 * non-skin pixels there (eyes, background) does not move, and keeps, in detect(), the pixels
 * whose red, green and blue are each within threshold (a fraction) of it; the rest turn
 * transparent black. It loads OpenCV's native library itself.
 */
public class SkinDetector {
    static {
        OpenCV.loadLocally();
    }

    private final double threshold;
    private Scalar skinColor;

    public SkinDetector(double threshold) {
        this.threshold = threshold;
    }

    /**
     * The two flags of the engine's own calibrate are not used by this stand-in.
     */
    public void calibrate(Mat frame, boolean flag1, boolean flag2) {
        Rect center = new Rect(frame.cols() / 3, frame.rows() / 3, frame.cols() / 3, frame.rows() / 3);
        Mat region = frame.submat(center);
        double[] median = new double[4];
        for (int i = 0; i < region.channels(); i++) {
            Mat channel = new Mat();
            Core.extractChannel(region, channel, i);
            Mat sorted = new Mat();
            Core.sort(channel.reshape(1, 1), sorted, Core.SORT_EVERY_ROW + Core.SORT_ASCENDING);
            median[i] = sorted.get(0, (int) sorted.total() / 2)[0];
        }
        skinColor = new Scalar(median);
    }

    public boolean isCalibrated() {
        return skinColor != null;
    }

    public void reset() {
        skinColor = null;
    }

    public Mat detect(Mat frame) {
        double[] c = skinColor.val;
        Scalar lower = new Scalar(c[0] * (1 - threshold), c[1] * (1 - threshold), c[2] * (1 - threshold), 0);
        Scalar upper = new Scalar(c[0] * (1 + threshold), c[1] * (1 + threshold), c[2] * (1 + threshold), 255);
        Mat mask = new Mat();
        Core.inRange(frame, lower, upper, mask);
        Mat kept = Mat.zeros(frame.size(), frame.type());
        frame.copyTo(kept, mask);
        return kept;
    }
}
