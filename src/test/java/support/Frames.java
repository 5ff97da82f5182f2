package support;

import android.graphics.Bitmap;

/**
 * Camera frames of a face, for the scan's tests and example.
 */
public final class Frames {
    private Frames() {
    }

    /**
     * A 160x120 frame: a skin-coloured face on a grey-blue background, its green at 150 +- 3 with
     * a 1.2 Hz pulse, and two dark eyes when open.
     */
    public static Bitmap face(double t, boolean eyesOpen) {
        int width = 160, height = 120;
        int green = (int) Math.round(150 + 3 * Math.sin(2 * Math.PI * 1.2 * t));
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double fx = (x - 80) / 30.0, fy = (y - 50) / 38.0;
                double lx = (x - 68) / 4.0, rx = (x - 92) / 4.0, ey = (y - 42) / 3.0;
                int color = 0xff5a6e8c;
                if (fx * fx + fy * fy <= 1) color = 0xff000000 | 200 << 16 | green << 8 | 120;
                if (eyesOpen && (lx * lx + ey * ey <= 1 || rx * rx + ey * ey <= 1)) color = 0xff1e1e1e;
                pixels[y * width + x] = color;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
