/*
 * Tests SkinLookups, which moves skin lookups made on the render thread onto a pool thread whose
 * name includes calsavo-skin-lookup. onRenderThread imitates the game's render thread by giving a
 * fresh thread the name SkinLookups.RENDER_THREAD. One test drives the SkinManager woven by the
 * mod's mixins; the others call offRenderThread directly.
 */
package com.calsavo.defaults;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import net.fabricmc.loader.Launcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SkinLookupsTest {
    /**
     * FutureTask.get waits for the thread to finish and wraps anything the call throws in an
     * ExecutionException.
     */
    static <T> T onRenderThread(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task, SkinLookups.RENDER_THREAD).start();
        return task.get();
    }

    /** A lookup from the render thread that the pool finishes only once released. */
    static CompletableFuture<?> heldLookup(CountDownLatch release, CompletableFuture<?> inner) throws Exception {
        // The supplier runs on the pool and blocks on release, so the lookup cannot finish before
        // the test counts the latch down. The future returned is what offRenderThread hands back
        // on the render thread.
        return onRenderThread(() -> SkinLookups.offRenderThread(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return inner;
        }));
    }

    @Test
    void wovenSkinManagerLooksUpOffTheRenderThread(@TempDir Path dir) throws Throwable {
        Path alex = Files.createDirectories(dir.resolve("skins")).resolve("Alex.png");
        Files.writeString(alex, "png");
        Object skinManager = Launcher.skinManager(dir);
        // join runs inside printed, so the pool thread's SkinManager line is captured before
        // System.out is restored.
        String out = CalsavoDefaultsTest.printed(() -> assertEquals(Optional.of(alex),
                onRenderThread(() -> Launcher.skin(skinManager, "Alex")).join()));
        assertTrue(out.contains("Alex looked up on calsavo-skin-lookup"), out);
        // From the test thread no offload happens: Steve is looked up on the calling thread, and
        // with no skins/Steve.png the result is empty.
        out = CalsavoDefaultsTest.printed(() -> assertEquals(Optional.empty(), Launcher.skin(skinManager, "Steve").join()));
        assertTrue(out.contains("Steve looked up on " + Thread.currentThread().getName()), out);
    }

    // The rules of the offload.

    @Test
    void lookupSlowerThanWaitCompletesLater() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        CompletableFuture<?> skin = heldLookup(release, CompletableFuture.completedFuture("skin"));
        // offRenderThread has already returned while the pool is still held. The future it gave
        // completes later with the inner future's value.
        assertFalse(skin.isDone());
        release.countDown();
        assertEquals("skin", skin.join());
    }

    @Test
    void failedLookups() throws Exception {
        // A lookup that throws on the pool gives null, so the caller runs it itself. The first
        // call warms the pool up, so that the second fails within WAIT_MS.
        Callable<CompletableFuture<?>> throwing = () -> SkinLookups.offRenderThread(() -> {
            throw new IllegalStateException("lookup failed");
        });
        onRenderThread(throwing);
        assertNull(onRenderThread(throwing));
        // A failed inner future completes with Optional.empty().
        CountDownLatch release = new CountDownLatch(1);
        CompletableFuture<?> skin = heldLookup(release, CompletableFuture.failedFuture(new IllegalStateException("no skin")));
        release.countDown();
        assertEquals(Optional.empty(), skin.join());
    }
}
