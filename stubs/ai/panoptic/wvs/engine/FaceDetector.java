package ai.panoptic.wvs.engine;

import android.graphics.Bitmap;
import android.graphics.Rect;

import vse.core.Face;
import vse.core.Landmark;

/**
 * Stand-in for the face model, which no package here provides. The face is the box around the
 * frame's skin-coloured pixels (none when they are under 2% of the frame); each eye is the dark
 * pixels in its half of the box's upper part (20% to 50% of its height), and its openness grows
 * with their share of that half.
 */
public class FaceDetector {
    public static Face detect(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int left = width, top = height, right = -1, bottom = -1, count = 0;
        for(int y = 0; y < height; ++y) {
            for(int x = 0; x < width; ++x) {
                if(isSkin(pixels[y * width + x])) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                    count++;
                }
            }
        }
        if(count < width * height / 50)
            return null;
        int eyeTop = top + (bottom - top) / 5;
        int eyeBottom = top + (bottom - top) / 2;
        int middle = (left + right) / 2;
        float[] leftEye = eye(pixels, width, left, middle, eyeTop, eyeBottom);
        float[] rightEye = eye(pixels, width, middle, right + 1, eyeTop, eyeBottom);
        return new Face(new Rect(left, top, right + 1, bottom + 1),
                new Landmark(leftEye[0], leftEye[1]), new Landmark(rightEye[0], rightEye[1]),
                leftEye[2], rightEye[2]);
    }

    /**
     * The centre of the dark pixels in the region (its centre when there are none) and the
     * openness: ten times their share, at most 1.
     */
    private static float[] eye(int[] pixels, int width, int x0, int x1, int y0, int y1) {
        float sumX = 0, sumY = 0;
        int dark = 0;
        for(int y = y0; y < y1; ++y) {
            for(int x = x0; x < x1; ++x) {
                int p = pixels[y * width + x];
                if(((p >> 16 & 0xff) + (p >> 8 & 0xff) + (p & 0xff)) / 3 < 60) {
                    sumX += x;
                    sumY += y;
                    dark++;
                }
            }
        }
        int area = Math.max(1, (x1 - x0) * (y1 - y0));
        if(dark == 0)
            return new float[] { (x0 + x1) / 2f, (y0 + y1) / 2f, 0f };
        return new float[] { sumX / dark, sumY / dark, Math.min(1f, 10f * dark / area) };
    }

    /**
     * A common RGB skin rule.
     */
    private static boolean isSkin(int p) {
        int r = p >> 16 & 0xff, g = p >> 8 & 0xff, b = p & 0xff;
        return r > 95 && g > 40 && b > 20 && r > g && r > b && r - Math.min(g, b) > 15;
    }
}
