// Stand-in for NeoForge's FakePlayer (host, not rebuilt): a server player that no person controls.
package net.neoforged.neoforge.common.util;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, UUID uuid, String name) {
        super(level.getServer(), level, uuid, name);
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
    }
}
