// Stand-in for Minecraft's NarrationElementOutput (host, not rebuilt): narration is not rebuilt, so widgets hand it nothing.
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
