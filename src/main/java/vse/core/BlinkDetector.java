/*
 * Feeds each camera frame to VseCore. processFrame converts the image to an upright bitmap and
 * runs face detection on it. When a face is found and the core has a blink analyzer, the two
 * eye-open probabilities are averaged into that analyzer. The face, its two eye landmarks and the
 * bitmap then go to core.process, and the returned ScanState comes back with the face in a
 * FrameResult.
 */
package vse.core;

import ai.panoptic.wvs.engine.FaceDetector;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Turns a camera frame into a FrameInput for the core: the YUV_420_888 image to an upright ARGB
 * bitmap, and the face found in it, whose eye-open probabilities feed the blink analyzer.
 */
class BlinkDetector {
    private final VseCore core;

    BlinkDetector(VseCore core) {
        this.core = core;
    }

    /**
     * A frame with no face still advances the scan, as a null input.
     */
    FrameResult processFrame(Image image, int rotation, UserContext user) {
        Bitmap bitmap = toUprightBitmap(image, rotation);
        Face face = FaceDetector.detect(bitmap);
        VseCore.FrameInput input = null;
        if(face != null) {
            if(core.blinkAnalyzer != null) {
                // Example: eye-open probabilities 0.9 and 0.7 feed 0.8.
                core.blinkAnalyzer.addEyeOpenProbability(
                        (face.leftEyeOpenProbability + face.rightEyeOpenProbability) / 2);
            }
            input = new VseCore.FrameInput(face, new Landmark[] { face.leftEye, face.rightEye }, bitmap);
        }
        ScanState state = core.process(input, new DeviceInfo(), user);
        return new FrameResult(face, state);
    }

    /**
     * rotation is the clockwise turn, in degrees (0, 90, 180 or 270), that makes the frame upright.
     */
    static Bitmap toUprightBitmap(Image image, int rotation) {
        if(image.getFormat() != ImageFormat.YUV_420_888)
            throw new IllegalArgumentException("not a YUV_420_888 image");
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        // Row and pixel strides are read per plane, so padded rows and interleaved chroma planes
        // are addressed correctly.
        ByteBuffer y = planes[0].getBuffer();
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        int yRowStride = planes[0].getRowStride(), yPixelStride = planes[0].getPixelStride();
        int uRowStride = planes[1].getRowStride(), uPixelStride = planes[1].getPixelStride();
        int vRowStride = planes[2].getRowStride(), vPixelStride = planes[2].getPixelStride();
        // For 90 and 270 the output swaps width and height; the pixel count width * height is the
        // same either way.
        boolean sideways = rotation == 90 || rotation == 270;
        int outWidth = sideways ? height : width;
        int outHeight = sideways ? width : height;
        int[] pixels = new int[width * height];
        for(int row = 0; row < height; ++row) {
            for(int col = 0; col < width; ++col) {
                int luma = y.get(row * yRowStride + col * yPixelStride) & 0xff;
                // Chroma is subsampled 2x2, so each U and V sample covers a 2x2 block of luma.
                // Subtracting 128 centres each sample on zero.
                int chromaU = (u.get((row / 2) * uRowStride + (col / 2) * uPixelStride) & 0xff) - 128;
                int chromaV = (v.get((row / 2) * vRowStride + (col / 2) * vPixelStride) & 0xff) - 128;
                // Full-range YUV to RGB. clamp rounds and limits each channel to 0..255; for
                // example, luma 250 with chromaV 20 gives 278.04 for red, which is stored as 255.
                int r = clamp(luma + 1.402 * chromaV);
                int g = clamp(luma - 0.344136 * chromaU - 0.714136 * chromaV);
                int b = clamp(luma + 1.772 * chromaU);
                int outCol = col;
                int outRow = row;
                // Any other rotation value leaves the pixel where it is. Example for 90 with a 4x3
                // frame: source row 0, col 0 goes to outRow 0, outCol 2, the top-right of the
                // 3-wide output.
                switch(rotation) {
                    case 90:
                        outCol = height - 1 - row;
                        outRow = col;
                        break;
                    case 180:
                        outCol = width - 1 - col;
                        outRow = height - 1 - row;
                        break;
                    case 270:
                        outCol = row;
                        outRow = width - 1 - col;
                        break;
                }
                // Opaque alpha in the top byte, then red, green and blue, as ARGB_8888 expects.
                pixels[outRow * outWidth + outCol] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(pixels, outWidth, outHeight, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(double value) {
        return (int)Math.max(0, Math.min(255, Math.round(value)));
    }
}
