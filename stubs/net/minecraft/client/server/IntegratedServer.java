// Stand-in for Minecraft's IntegratedServer (host, not rebuilt): the server that runs inside the client.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path gameDirectory, Path worldDirectory) {
        super(gameDirectory, worldDirectory);
    }
}
