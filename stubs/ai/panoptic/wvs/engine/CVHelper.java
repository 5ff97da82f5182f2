package ai.panoptic.wvs.engine;

import org.opencv.core.Core;
import org.opencv.core.Mat;

/**
 * Stand-in for the vital-sign engine's OpenCV helper, outside code that can't be had here.
 */
public class CVHelper {
    /**
     * The mean RGBA of the pixels that SkinDetector.detect() kept (those with a non-zero alpha);
     * zeros when it kept none.
     */
    public static double[] meanColor(Mat rgba) {
        Mat alpha = new Mat();
        Core.extractChannel(rgba, alpha, 3);
        return Core.mean(rgba, alpha).val;
    }
}
