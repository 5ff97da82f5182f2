package vse.core;

import android.graphics.Rect;

/**
 * A face found in the upright frame. An eye-open probability runs from 0 (closed) to 1 (open).
 */
public class Face {
    public Rect box;
    public Landmark leftEye;
    public Landmark rightEye;
    public float leftEyeOpenProbability;
    public float rightEyeOpenProbability;

    public Face(Rect box, Landmark leftEye, Landmark rightEye,
                float leftEyeOpenProbability, float rightEyeOpenProbability) {
        this.box = box;
        this.leftEye = leftEye;
        this.rightEye = rightEye;
        this.leftEyeOpenProbability = leftEyeOpenProbability;
        this.rightEyeOpenProbability = rightEyeOpenProbability;
    }
}
