package vse.core;

import java.util.concurrent.CompletableFuture;

/**
 * Starts and stops one scan. A start while scanning, or a stop while idle, fails.
 */
public interface ScanSession {
    CompletableFuture<Void> start();

    CompletableFuture<Void> stop();
}
