// Stand-in for Minecraft's Font (host, not rebuilt): measures text by a fixed rule, 6 px a character and 9 px for wide ones (CJK, symbols, emoji).
package net.minecraft.client.gui;

import net.minecraft.network.chat.FormattedText;

public class Font {
    public final int lineHeight = 9;

    /**
     * A § code counts as two characters here; the game measures it as zero width.
     */
    public int width(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            width += charWidth(codePoint);
            i += Character.charCount(codePoint);
        }
        return width;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    /** The longest start of the text that is no wider than maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int width = 0;
        int end = 0;
        while (end < text.length()) {
            int codePoint = text.codePointAt(end);
            width += charWidth(codePoint);
            if (width > maxWidth) {
                break;
            }
            end += Character.charCount(codePoint);
        }
        return text.substring(0, end);
    }

    private static int charWidth(int codePoint) {
        return codePoint < 0x1100 ? 6 : 9;
    }
}
