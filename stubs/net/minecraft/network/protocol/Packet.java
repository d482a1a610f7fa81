// Stand-in for Minecraft's Packet (host, not rebuilt): a vanilla packet, carried by the host's in-memory
// connection as an object.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
