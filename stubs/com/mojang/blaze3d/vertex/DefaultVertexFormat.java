// Stand-in for Minecraft's DefaultVertexFormat (host, not rebuilt): the one format the code names.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static final VertexFormat POSITION_COLOR = new VertexFormat();
}
