package com.cysaza.pattern_archive;

import java.nio.file.Path;
import java.nio.file.Paths;

import net.neoforged.fml.loading.GameHost;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInstance;

/**
 * Starts the game through the host part, on a world of the test class's own, with the player "Dev" in it.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public abstract class GameTest {
    protected static final Path RUN_DIR = Paths.get("target", "test-run");
    protected GameHost host;

    @BeforeAll
    void startGame() {
        host = GameHost.boot(RUN_DIR);
        host.startServer(getClass().getSimpleName() + "-" + System.nanoTime(), "Dev");
    }

    @AfterAll
    void stopGame() {
        if (host.isRunning()) {
            host.stopServer();
        }
    }
}
