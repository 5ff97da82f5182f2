package vse.core;

/**
 * Counts blinks in the eye-open probabilities it is fed, one frame at a time.
 */
public interface BlinkAnalyzer {
    void addEyeOpenProbability(float probability);

    int blinkCount();

    void reset();
}
