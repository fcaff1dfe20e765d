/*
 * Moves a skin lookup from the render thread to a small daemon pool and waits at most WAIT_MS for
 * it. offRenderThread returns null when the caller should do the work itself. It returns the
 * lookup's own future when the pooled call finished in time, or otherwise a future from later that
 * completes when the pooled work does.
 */
package com.calsavo.defaults;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

/** Off-render-thread offload for skin lookups. */
public final class SkinLookups {
    private SkinLookups() {}

    public static CompletableFuture<?> offRenderThread(Supplier<? extends CompletableFuture<?>> lookup) {
        // Null tells the caller to go on normally; a lookup that calls back in from a pool thread
        // sees a different thread name and so is not offloaded again.
        if (!RENDER_THREAD.equals(Thread.currentThread().getName())) return null;
        CompletableFuture<CompletableFuture<?>> future;
        try {
            // The supplier itself returns a future, so the pooled task yields a future of a
            // future.
            future = CompletableFuture.supplyAsync(lookup::get, POOL);
        } catch (RejectedExecutionException rejected) {
            return null;
        }
        try {
            // If the supplier returns within 5 ms, its inner future is handed back directly,
            // possibly still incomplete.
            return future.get(WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException slow) {
            return later(future);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag that get cleared, and still hands back a future.
            Thread.currentThread().interrupt();
            return later(future);
        } catch (ExecutionException threw) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static CompletableFuture<?> later(CompletableFuture<CompletableFuture<?>> future) {
        // thenCompose unwraps the nested future; exceptionally logs any failure and completes with
        // Optional.empty(), so this future does not complete exceptionally.
        return future.thenCompose((CompletableFuture<?> inner) -> (CompletableFuture<Object>) inner)
                .exceptionally((error) -> {
                    System.err.println("[calsavo-defaults] скин не загружен: " + error);
                    return Optional.empty();
                });
    }

    /** Name of the client's render thread. */
    static final String RENDER_THREAD = "Render thread";

    /**
     * How long the render thread waits for the lookup before returning a future
     * that completes later.
     */
    static final long WAIT_MS = 5L;

    /**
     * Core and maximum size are both 4 with an unbounded queue, so extra lookups wait in line
     * instead of starting threads; daemon threads do not keep the JVM alive.
     */
    private static final ThreadPoolExecutor POOL = new ThreadPoolExecutor(
            4, 4, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
            (worker) -> {
                Thread t = new Thread(worker, "calsavo-skin-lookup");
                t.setDaemon(true);
                return t;
            });

    static {
        // Lets even core threads exit after 30 idle seconds.
        POOL.allowCoreThreadTimeOut(true);
    }
}
