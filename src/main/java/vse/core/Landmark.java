package vse.core;

/**
 * A point of the face, in the upright frame's pixels.
 */
public class Landmark {
    public float x;
    public float y;

    public Landmark(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
