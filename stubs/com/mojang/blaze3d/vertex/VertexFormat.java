// Stand-in for Minecraft's VertexFormat (host, not rebuilt): a name for a layout, with no layout behind it.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    VertexFormat() {}

    public enum Mode {
        QUADS
    }
}
