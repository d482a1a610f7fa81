// Stand-in for Minecraft's Window (host, not rebuilt): no window opens; it reports a fixed 1920x1080 at GUI scale 2.
package com.mojang.blaze3d.platform;

public class Window {
    public int getGuiScaledWidth() {
        // Fixed here; Minecraft computes it from the window.
        return 960;
    }

    public int getGuiScaledHeight() {
        return 540;
    }

    public long getWindow() {
        return 0L;
    }
}
