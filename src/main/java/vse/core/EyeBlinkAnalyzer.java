/*
 * Counts blinks from eye-open probabilities fed one per call. Two flags carry the open-then-closed
 * progress from call to call, and reset() clears both flags and the count.
 */
package vse.core;

/**
 * An open, closed, open run of probabilities is one blink. Below 0.5 the eyes count as closed.
 */
class EyeBlinkAnalyzer implements BlinkAnalyzer {
    private static final float OPEN_THRESHOLD = 0.5f;
    private boolean seenOpen = false;
    private boolean closedSinceOpen = false;
    private int count = 0;

    @Override
    public void addEyeOpenProbability(float probability) {
        boolean open = probability >= OPEN_THRESHOLD;
        if(open) {
            if(closedSinceOpen) {
                count++;
            }
            seenOpen = true;
            closedSinceOpen = false;
        } else if(seenOpen) {
            closedSinceOpen = true;
        }
    }

    @Override
    public int blinkCount() {
        return count;
    }

    @Override
    public void reset() {
        seenOpen = false;
        closedSinceOpen = false;
        count = 0;
    }
}
