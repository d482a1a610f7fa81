// Stand-in for Minecraft's FormattedText (host, not rebuilt): text that can be read out plainly; Component extends it, as in the game.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
