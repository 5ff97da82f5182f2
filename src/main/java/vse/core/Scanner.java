package vse.core;

import android.content.Context;
import android.media.Image;

import java.util.concurrent.CompletableFuture;

/**
 * A vital-sign scanner: feed it camera frames between start() and stop().
 */
public interface Scanner extends ScanSession {
    /**
     * The one public way to get a scanner.
     */
    static Scanner create(Context context, FeatureConfig features) {
        return new VseCore(context, features);
    }

    void configure(ScanConfig newConfig);

    FrameResult processFrame(Image input, int frameRotation, UserContext user);

    CompletableFuture<Void> warmUp();

    CompletableFuture<Boolean> waitUntilReady();
}
