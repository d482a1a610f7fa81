// Stand-in for Minecraft's ClientGamePacketListener (host, not rebuilt): only names the client side of packets.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
