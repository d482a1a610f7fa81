package com.cysaza.pattern_archive;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;

import net.neoforged.fml.loading.GameHost;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInstance;

/**
 * Starts the game through the host part, on a world of the test class's own, with the player "Dev" in it.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public abstract class GameTest {
    /**
     * Relative to the working directory, so every test class boots from the same run folder under
     * the build's target directory.
     */
    protected static final Path RUN_DIR = Paths.get("target", "test-run");
    protected GameHost host;

    @BeforeAll
    void startGame() {
        host = GameHost.boot(RUN_DIR);
        // The nanoTime suffix gives each test class, and each run, a fresh world, so blocks and
        // archives from earlier classes are never seen.
        host.startServer(getClass().getSimpleName() + "-" + System.nanoTime(), "Dev");
    }

    /** Ticks until the mod's background work is done and nothing waits on either side for three ticks. */
    protected void settle() {
        // This fails with ClassCastException unless IO_POOL is a ThreadPoolExecutor; the active
        // count and queue are read from it.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) PatternArchive.IO_POOL;
        // Hard cap of 30 s; on timeout settle returns without failing, and the test's own
        // assertions then report the state.
        long deadline = System.nanoTime() + 30_000_000_000L;
        for (int quiet = 0; quiet < 3 && System.nanoTime() < deadline; ) {
            host.tick();
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && host.isIdle();
            // Any busy tick resets the count, so only three consecutive idle ticks end the loop.
            quiet = idle ? quiet + 1 : 0;
            if (!idle) {
                LockSupport.parkNanos(5_000_000L);
            }
        }
    }

    @AfterAll
    void stopGame() {
        if (host.isRunning()) {
            host.stopServer();
        }
    }
}
